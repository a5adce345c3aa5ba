/*
 * Starts the home screen Audio94230 from the package's launch intent and lets AppHost run what the
 * screen asked for. It then prints the title and each row's title and description to standard
 * output.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host here (README): the process, the home screen from
 * the launcher intent, its playlist manager run as Android runs it; then prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        Audio94230 home = Robolectric.buildActivity(Audio94230.class, launch).setup().get();
        // Runs the requests set off during setup, so the printed rows are those the playlist
        // manager produced.
        host.runAll();
        System.out.println(home.getTitle());
        ListView list = home.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row comes from the adapter with no view to reuse, not from the list's laid-out
            // children.
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.description)).getText());
        }
    }
}
