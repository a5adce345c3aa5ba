/*
 * Looks up the package info for the app's own package name with flags 0, which asks for no extra
 * details, and returns its versionName.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.content.pm.PackageManager;

final class AppInfo {

    private AppInfo() {}

    /** The versionName of this app's manifest, or "" where the package can't be read. */
    static String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
