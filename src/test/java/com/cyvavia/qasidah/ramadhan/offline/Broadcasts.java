/*
 * Test receiver that registers itself with LocalBroadcastManager for the actions it is given and
 * keeps each intent it receives, in order of arrival. names lets tests check which events fired by
 * their short names.
 */
package com.cyvavia.qasidah.ramadhan.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Records the app's local broadcasts of the given actions. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<Intent>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent matches only if every one of its categories is in the filter, so intents
        // carrying the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The actions received, each cut to the part after its last dot. */
    List<String> names() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : received) {
            // An action such as a.b.AudioCache.broadcast.DOWNLOADED becomes DOWNLOADED. An action
            // without a dot stays whole, since lastIndexOf gives -1.
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }
}
