/*
 * Robolectric tests for the app shell. They check that the process's Application is
 * AndromoApplication and is what getAppContext returns, that the about screen shows the app's
 * details and closes on Up, and that the home menu opens each other screen. They check visible
 * results only: titles, texts, visibilities, and the intents left on the started-activity queue.
 */
package com.alnolor.oussamaanchidsalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    @Test
    public void appProcessStartsThroughAndromoApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        // assertSame rather than assertEquals, because NetworkChecker reaches system services
        // through this exact instance.
        assertSame(RuntimeEnvironment.getApplication(), AndromoApplication.getAppContext());
    }

    @Test
    public void aboutScreenShowsAppDetailsAndClosesOnUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndromoAboutActivity.class);
        // setup() drives create, start and resume, so the views and the action bar are ready to
        // inspect.
        AndromoAboutActivity about =
                Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();

        assertEquals("About Soundboard", about.getActionBar().getTitle().toString());
        // Up must be shown, since the test later selects android.R.id.home and expects the screen
        // to finish.
        assertTrue((about.getActionBar().getDisplayOptions()
                & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Version 1.0", text(about, R.id.app_version));
        TextView developer = about.findViewById(R.id.app_developer);
        assertEquals("Developed by Example Studio", developer.getText().toString());
        assertEquals(View.VISIBLE, developer.getVisibility());
        // Spans from 0 to 100 cover the whole text, which is shorter, and the first StyleSpan must
        // be bold.
        StyleSpan[] bold = ((Spanned) developer.getText()).getSpans(0, 100, StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Build 5.0.3/391", text(about, R.id.build_version));
        assertEquals("Copyright 2017", text(about, R.id.copyright));
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_separator).getVisibility());
        // These views must all be GONE, not merely INVISIBLE, so they take no space on the screen.
        for (int id : new int[] {R.id.analytics_notice, R.id.about_andromo, R.id.andromo_logo,
                R.id.andromo_banner, R.id.custom_text}) {
            assertEquals(View.GONE, about.findViewById(id).getVisibility());
        }

        // A RoboMenuItem with the home id is what selecting Up delivers to the activity.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void homeMenuOpensTheOtherScreens() {
        Audio94230 home = Robolectric.buildActivity(Audio94230.class).setup().get();
        // Order matters: the menu item with id i + 1 must open screens[i], so id 1 opens
        // Audio94231 and id 4 opens the about screen.
        Class<?>[] screens = {Audio94231.class, Audio94232.class, Audio94233.class, AndromoAboutActivity.class};
        for (int i = 0; i < screens.length; i++) {
            home.onOptionsItemSelected(new RoboMenuItem(i + 1));
            assertEquals(screens[i].getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /**
     * Reads a TextView's text as a plain String, dropping any spans.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
