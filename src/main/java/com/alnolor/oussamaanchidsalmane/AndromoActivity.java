/*
 * Base screen that gives subclasses one way to register a receiver, choosing the registerReceiver
 * overload by the running platform level.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Registers a receiver for this app's own broadcasts (not exported from API 33). */
    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The not-exported flag constant exists only from API 33, so older releases take the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }
}
