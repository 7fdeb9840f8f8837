/*
 * Runs the same ringtone and share cases on each of the three screens, with one run per activity
 * class. A case first sets two grants (the write-settings app op and the external storage write
 * permission), then opens the screen and picks a context menu entry for a row. It then checks the
 * outcome: SetRingtoneService broadcasts collected in results, the system's default sound URI, a
 * started activity or service, or the latest toast. The constructor marks external storage as
 * mounted so that each case starts with storage available.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;

/** On each screen: set a track as a sound, and share. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RingtoneShareTest {
    /**
     * SetRingtoneService's result broadcasts are this prefix plus RINGTONE_SET or ERROR.
     */
    private static final String SET = "com.cyvavia.qasidah.ramadhan.offline.SetRingtoneService.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The name "{0}" labels each run with the screen class it tests.
        return Arrays.asList(new Object[][]{{Audio506152.class}, {Audio506162.class}, {Audio506170.class}});
    }

    private final Class<? extends Activity> screen;
    private final Host host = new Host();
    private final Broadcasts results = new Broadcasts(SET + "RINGTONE_SET", SET + "ERROR");
    private Activity activity;

    public RingtoneShareTest(Class<? extends Activity> screen) {
        this.screen = screen;
        // Set in the constructor so it is in place before any screen opens; only the refusal case
        // unmounts it, and it does so partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void open() {
        activity = Robolectric.buildActivity(screen).setup().get();
        host.run();
    }

    private void grant(boolean writeSettings, boolean storage) {
        // The app op is set for this process's uid and package, either to MODE_ALLOWED or to
        // MODE_ERRORED.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), writeSettings ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        if (storage) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    private void select(int row, int titleRes) {
        // Host.contextItem builds a context menu item for the given row and entry title.
        // host.run() follows so that the test can read the outcome of the request.
        activity.onContextItemSelected(Host.contextItem(activity, row, titleRes));
        host.run();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    @Test
    public void withBothGrantsTheTrackBecomesTheNotificationSound() throws Exception {
        grant(true, true);
        open();
        select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(Arrays.asList("RINGTONE_SET"), results.names());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // The default notification URI must point to a MediaStore row flagged IS_NOTIFICATION and
        // filed under the relative path Notifications.
        try (Cursor row = activity.getContentResolver().query(sound, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.IS_NOTIFICATION)));
            assertEquals("Notifications", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
        }
        try (InputStream in = activity.getContentResolver().openInputStream(sound)) {
            int size = 0;
            // Counts the bytes one at a time until read returns -1, so size is the full length of
            // the copied sound, which must match the asserted size.
            while (in.read() != -1) {
                size++;
            }
            assertEquals("the whole one-second track", 16044, size);
        }
    }

    @Test
    public void theWriteSettingsGrantIsAskedForAndTheRequestReplayedOnReturn() {
        grant(false, true);
        open();
        select(0, R.string.audio_context_menu_alarm_sound);
        // Without the app op, asking for the alarm sound shows a dialog, and its positive button
        // starts the system write-settings screen for a result, with a package: URI.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.cyvavia.qasidah.ramadhan.offline", settings.getDataString());

        // The grant is given before the result comes back, so when the request is replayed on
        // return it succeeds.
        grant(true, true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        assertEquals(Arrays.asList("RINGTONE_SET"), results.names());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aDeniedWriteSettingsGrantDropsTheRequest() {
        grant(false, true);
        open();
        select(0, R.string.audio_context_menu_alarm_sound);
        press(DialogInterface.BUTTON_POSITIVE);
        // The settings screen returns RESULT_CANCELED, so nothing is broadcast and no service is
        // started.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        host.run();
        assertTrue(results.received.isEmpty());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void theStoragePermissionIsRequestedAndItsGrantSetsTheSound() {
        grant(true, false);
        open();
        select(2, R.string.audio_context_menu_notification_sound);
        // Without storage access, the screen asks for WRITE_EXTERNAL_STORAGE instead of setting
        // the sound.
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requested[0]);
        grant(true, true);
        // The result is passed back with the same request code and a grant for the requested
        // permission, the way it arrives after the user accepts.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                requested, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertEquals(Arrays.asList("RINGTONE_SET"), results.names());
    }

    @Test
    public void liveStreamsRingtonesWithoutTelephonyAndMissingStorageAreRefused() throws Exception {
        grant(true, true);
        // Replaces the playlist: row 0 is a live stream at a loopback address and row 1 is a
        // bundled asset.
        host.usePlaylist(screen, new AudioItem("http://127.0.0.1:9/live", "Live", "", TrackType.live),
                new AudioItem("tone.wav", "Tone", "", TrackType.asset));
        open();
        select(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // With no phone radio, the ringtone entry is refused; here it is sent directly as a
        // RoboMenuItem with id 1 and group 1, not through Host.contextItem.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(1) {
            @Override
            public int getGroupId() {
                return 1;
            }
        });
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        // Once storage is unmounted, a notification sound for the asset is refused with a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, R.string.audio_context_menu_notification_sound);
        assertEquals("No external storage to set the notification sound", ShadowToast.getTextOfLatestToast());
        // None of the three refusals may lead to a broadcast.
        assertTrue(results.received.isEmpty());
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        open();
        // Sharing a row sends ACTION_SEND whose text is "Listening to " followed by that row's
        // title.
        select(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to " + host.audio.getPlaylist().getItem(1).title, sent.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity).clickMenuItem(R.id.share);
        // With no track chosen yet, the menu's share names the app-wide "Ramadhan Audio".
        assertEquals("Listening to Ramadhan Audio", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        RecyclerView list = activity.findViewById(R.id.recycler);
        // After row 2 is clicked, the menu's share names track 2, so it follows the current track.
        list.getChildAt(2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to " + host.audio.getPlaylist().getItem(2).title,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
