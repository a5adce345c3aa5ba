/*
 * Stand-in for the support library's AppCompatResources: the framework resolves colour state
 * lists itself from API 23.
 */
package android.support.v7.content.res;

import android.content.Context;
import android.content.res.ColorStateList;

public final class AppCompatResources {
    private AppCompatResources() {}

    public static ColorStateList getColorStateList(Context context, int resId) {
        // Needs API 23, where the support library also works below it.
        return context.getResources().getColorStateList(resId, context.getTheme());
    }
}
