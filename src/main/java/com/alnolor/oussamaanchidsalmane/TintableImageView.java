/*
 * An ImageView that tints its drawable with a colour from a ColorStateList attribute, set as a
 * colour filter using SRC_IN. The constructors that take attributes load the list once. After
 * that, drawableStateChanged reapplies the tint whenever the view's state changes and the list has
 * per-state colours. The one-argument constructor loads nothing, so the image stays untinted.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;    // Default

    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadTintAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTintAttributes(context, attrs, defStyleAttr);
    }

    private void applyTint() {
        if (tintList != null) {
            // Picks the colour for the current drawable state, such as pressed or focused, with 0
            // as the fallback when no entry matches.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A list with one fixed colour never changes with state, so there is nothing to reapply.
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void loadTintAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
            if (context != null) {

                // Load all view attributes
                TintTypedArray attr = TintTypedArray.obtainStyledAttributes(
                        context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);

                try {
                    // Assign tint list
                    int tintListResId = attr.getResourceId(R.styleable.TintableImageView_tint, Resources.ID_NULL);
                    // A resource reference is resolved through AppCompatResources. Otherwise the
                    // attribute is read inline, for example a literal colour.
                    if (tintListResId != Resources.ID_NULL) {
                        tintList = AppCompatResources.getColorStateList(context, tintListResId);
                    } else {
                        tintList = attr.getColorStateList(R.styleable.TintableImageView_tint);
                    }
                } finally {
                    // Recycles the array even if resolving the colour throws.
                    attr.recycle();
                }

                applyTint();
            }

        } catch (Resources.NotFoundException ignored) {}
    }
}
