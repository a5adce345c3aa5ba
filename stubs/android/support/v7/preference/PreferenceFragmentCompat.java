/*
 * Stand-in for the support library's PreferenceFragmentCompat, built on the framework's
 * preference fragment. a() is the hook where a subclass adds its preferences.
 */
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called with no arguments, where the library's hook receives the saved state and a root
        // key.
        a();
    }

    public abstract void a();
}
