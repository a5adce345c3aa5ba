/*
 * Preference fragment subclass whose override of a() is final and empty.
 */
package com.alnolor.oussamaanchidsalmane;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void a() {}
}
