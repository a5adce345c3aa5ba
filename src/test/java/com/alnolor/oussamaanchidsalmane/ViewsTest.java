/*
 * Checks the app's custom views and preference fragment inside a bare Activity, building each view
 * from a Robolectric attribute set rather than a layout. AspectRatioImageView is sized from its
 * drawable's ratio and capped by an ancestor. TintableImageView's color filter follows its enabled
 * state, SlidingPanel reads its duration and hides on fade end, and AndromoPreferencesFragment
 * attaches. drawable() gives a ShapeDrawable with only an intrinsic size, and measure() applies
 * AT_MOST on both axes.
 */
package com.alnolor.oussamaanchidsalmane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * A bare Activity that only supplies the context and theme for the views.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(width);
        d.setIntrinsicHeight(height);
        return d;
    }

    /**
     * As the cases below use them, flags "3" size both sides from the drawable, and "1" derives
     * the height from an exact width.
     */
    private AspectRatioImageView aspectView(String flags) {
        return new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, flags).build());
    }

    private static void measure(View view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsDrawable() {
        AspectRatioImageView both = aspectView("3");
        both.setImageDrawable(drawable(200, 100));
        // A 200x100 drawable under 300 AT_MOST gives width 300 and height 300 × 100 / 200 = 150.
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        AspectRatioImageView widthOnly = aspectView("1");
        widthOnly.setImageDrawable(drawable(100, 200));
        // An exact width of 120 with a 100x200 drawable gives height 120 × 200 / 100 = 240, within
        // the 500 limit.
        widthOnly.measure(MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(120, widthOnly.getMeasuredWidth());
        assertEquals(240, widthOnly.getMeasuredHeight());

        AspectRatioImageView plain = aspectView("3");
        // With no drawable there is no ratio, and the width measures 0.
        measure(plain, 300, 300);
        assertEquals(0, plain.getMeasuredWidth());
    }

    @Test
    public void aspectRatioImageViewIsCappedByItsAncestor() {
        // The ancestor with id custom_text is found through the plain FrameLayout between them. It
        // is never measured, so its 400 comes from its layout params, and it caps the view at 0.5
        // × 400 = 200 per side.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectFlags, "3")
                .addAttribute(R.attr.aspectParent, "@id/custom_text")
                .addAttribute(R.attr.aspectWidthRatio, "0.5")
                .addAttribute(R.attr.aspectHeightRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(drawable(200, 100));
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.custom_text);
        ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view);
        ancestor.addView(parent);

        // Uncapped, 300 would give 300x150; the 200 cap gives 200 wide and 200 × 100 / 200 = 100
        // high.
        measure(view, 300, 300);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintFollowsDrawableState() {
        // The same color state list the tint attribute names, used to look up the expected colors.
        ColorStateList list = activity.getColorStateList(android.R.color.primary_text_light);
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@android:color/primary_text_light").build());
        view.setImageDrawable(drawable(10, 10));

        // Disabled, the filter is SRC_IN with the list's color for a state set without enabled;
        // enabling swaps in the enabled color.
        view.setEnabled(false);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(
                new int[] {-android.R.attr.state_enabled}, 0), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());
        view.setEnabled(true);
        assertEquals(new PorterDuffColorFilter(list.getColorForState(
                new int[] {android.R.attr.state_enabled}, 0), PorterDuff.Mode.SRC_IN),
                view.getColorFilter());

        TintableImageView untinted = new TintableImageView(activity,
                Robolectric.buildAttributeSet().build());
        // Without a tint attribute no filter is set.
        assertNull(untinted.getColorFilter());
    }

    @Test
    public void slidingPanelReadsDurationAndFadesOut() {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.duration, "500").build());
        // The duration comes from the attribute, and with none it falls back to 300.
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));
        Animation fade = ReflectionHelpers.getField(panel, "fadeAnimation");
        assertNotNull(fade);
        // Ending the fade through hideListener makes the panel GONE.
        panel.hideListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());

        SlidingPanel unset = new SlidingPanel(activity, Robolectric.buildAttributeSet().build());
        assertEquals(300, (int) ReflectionHelpers.getField(unset, "duration"));
    }

    @Test
    public void preferencesFragmentAttachesAndCreates() {
        AndromoPreferencesFragment fragment = new AndromoPreferencesFragment();
        // commitNow adds the fragment without a container and runs its attach and create at once,
        // so the checks below see them done.
        activity.getFragmentManager().beginTransaction().add(fragment, "prefs").commitNow();
        assertTrue(fragment.isAdded());
        assertNotNull(fragment.getPreferenceManager());
    }
}
