/*
 * Stand-in for the support library's MultiDex, which no served package offers in the form this
 * app calls. Only the member the app calls is here.
 */
package android.support.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {}

    /**
     * From API 21 (this app's minimum) the platform loads every dex file of the app itself, so
     * there is nothing left to install.
     */
    public static void install(Context context) {}
}
