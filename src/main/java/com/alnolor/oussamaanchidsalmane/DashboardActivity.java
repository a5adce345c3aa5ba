/*
 * Adds one options-menu entry per screen and starts the matching activity when one is picked.
 * SCREENS and SCREEN_TITLES are parallel arrays, so both must keep the same length and order.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The home screen's base: its options menu opens the other screens.
 */
public abstract class DashboardActivity extends AndromoActivity {

    private static final Class<?>[] SCREENS =
            {Audio94231.class, Audio94232.class, Audio94233.class, AndromoAboutActivity.class};
    private static final int[] SCREEN_TITLES = {R.string.audio94231_title,
            R.string.audio94232_title, R.string.audio94233_title, R.string.menu_about};

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) {
            // Ids start at 1 so none is 0, the value of Menu.NONE; for example, i = 2 gets id 3
            // and order 2.
            menu.add(Menu.NONE, i + 1, i, SCREEN_TITLES[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reverses the offset: id 3 gives index 2, which is Audio94233. Ids outside the range fall
        // through to the superclass.
        int index = item.getItemId() - 1;
        if (index >= 0 && index < SCREENS.length) {
            startActivity(new Intent(this, SCREENS[index]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
