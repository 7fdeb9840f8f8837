/*
 * Builds every activity that answers MAIN with LAUNCHER in this package, one at a time, all
 * sharing a single Host and its services. After each screen's started service intents are
 * delivered, it reads the toolbar title, the laid-out list rows, the track title, both times and
 * the play and pause visibility. It then draws the decor view into a bitmap and writes it as a PNG
 * named after the class.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Starts the app as a phone's launcher would: every launcher screen of the manifest, one after the
 * other. It prints what each shows and saves a picture of it under target/screens/.
 * Run it with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void startLauncherScreens() throws Exception {
        // One Host for all screens, so every screen uses the same services and audio player.
        Host host = new Host();
        // setPackage limits the query to this app's own activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(main, 0);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo screen : screens) {
            // Each screen gets the launcher intent with its own class set, as a launcher would
            // send it.
            Intent intent = new Intent(main).setClassName(host.app, screen.activityInfo.name);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(screen.activityInfo.name);
            // setup takes the activity through create, start, resume and visible, so its views are
            // laid out before they are read.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            // Delivers the intents the screen started for services before its views are read.
            host.run();
            print(activity);
            save(activity, new File(dir, type.getSimpleName() + ".png"));
        }
    }

    private static void print(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + toolbar.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Only the rows the RecyclerView has laid out are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  row " + (i + 1) + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
        System.out.println("  title: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + ", time " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                + ", play " + shown(activity, R.id.play) + ", pause " + shown(activity, R.id.pause));
    }

    private static String shown(Activity activity, int id) {
        // Any visibility other than VISIBLE, whether INVISIBLE or GONE, prints as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    private static void save(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode gives
        // real pixels when drawing.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(file);
        try {
            // PNG ignores the quality value. The stream is closed even when compress throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("  picture: " + file);
    }
}
