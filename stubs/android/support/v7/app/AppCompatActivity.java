/*
 * Stand-in for the support library's AppCompatActivity: the members the app calls, handed on to
 * the framework Activity and its action bar.
 */
package android.support.v7.app;

import android.app.Activity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /** The framework action bar wrapped, or null where the screen has none. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        // A new wrapper on each call, where the support library returns one kept instance.
        return actionBar != null ? new ActionBar(actionBar) : null;
    }
}
