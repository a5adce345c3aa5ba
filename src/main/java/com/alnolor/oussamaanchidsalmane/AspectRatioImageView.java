/*
 * Image view that sizes itself from its drawable's aspect ratio. Flags read from XML pick whether
 * width, height or both follow the drawable's intrinsic proportions. An optional ancestor id with
 * width and height ratios caps the space to a fraction of that ancestor's size. onMeasure
 * subtracts padding, applies the ancestor cap, then builds exact specs from the scaled drawable
 * size and hands them to ImageView.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Set from bit 1 of aspectFlags; when it is the only flag, height is derived from the width.
     */
    private final boolean useIntrinsicWidth;
    /**
     * Set from bit 2 of aspectFlags; when it is the only flag, width is derived from the height.
     */
    private final boolean useIntrinsicHeight;
    /**
     * Id of an ancestor whose size caps this view; View.NO_ID when the attribute is absent, which
     * turns the cap off.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height used as caps; both default to 1, and the cap is
     * applied only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Layout inflation constructor; passes 0 as the default style attribute.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray
                = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);


        // aspectFlags is a bit flag: 1 uses intrinsic width, 2 uses intrinsic height, and 3 uses
        // both.
        int flags = typedArray.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);
        useIntrinsicWidth = (flags & 1) == 1;
        useIntrinsicHeight = (flags & 2) == 2;
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspectParent, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectWidthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_aspectHeightRatio, 1f);
        // recycle hands the typed array back to the system, so it must not be read after this.
        typedArray.recycle();
    }

    /**
     * w and h hold content sizes without padding; padding is added back when the exact specs are
     * built.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pl = getPaddingLeft();
        int pr = getPaddingRight();
        int pt = getPaddingTop();
        int pb = getPaddingBottom();
        int pw = pl + pr;
        int ph = pt + pb;
        double w = MeasureSpec.getSize(widthMeasureSpec) - pw;
        double h = MeasureSpec.getSize(heightMeasureSpec) - ph;

        if (parentId != View.NO_ID) {
            if (widthRatio != 1 || heightRatio != 1) {
                // Walks up from the direct parent until a view with parentId is found; parent ends
                // as null when no ancestor matches.
                View parent = (View) getParent();
                while (parent != null) {
                    if (parent.getId() == parentId) {
                        break;
                    }
                    parent = (View) parent.getParent();
                }

                if (parent != null) {
                    ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
                    if (layoutParams != null) {
                        // limits taken from the matching ancestor, scaled by the ratios
                        double maxW;
                        // A positive width in the layout params wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's measured width is used
                        // instead. E.g. a measured width of 400, ratio 0.5 and 20 px padding give
                        // maxW = 180.
                        if (layoutParams.width > 0) {
                            maxW = layoutParams.width * widthRatio - pw;
                        } else {
                            maxW = parent.getMeasuredWidth() * widthRatio - pw;
                        }

                        double maxH;
                        if (layoutParams.height > 0) {
                            maxH = layoutParams.height * heightRatio - ph;
                        } else {
                            maxH = parent.getMeasuredHeight() * heightRatio - ph;
                        }

                        // A cap is used only if it is positive and smaller than the spec size; an
                        // ancestor not yet measured gives 0 × ratio − padding, which is never
                        // positive, so it is ignored.
                        if (maxH > 0d && h > maxH) {
                            h = maxH;
                        }
                        if (maxW > 0d && w > maxW) {
                            w = maxW;
                        }
                    }
                }
            }
        }

        Drawable d = getDrawable();

        // With no drawable, or with no flag set, measurement falls back to ImageView's own.
        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if (useIntrinsicWidth && useIntrinsicHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Scales to fit inside both w and h. E.g. w = h = 300 and a 200 × 100 drawable
                // give scaleX 1.5 and scaleY 3, so scale is 1.5 and the result is 300 × 150.
                double scaleX = Math.abs(w / intrinsicWidth);
                double scaleY = Math.abs(h / intrinsicHeight);
                double scale = Math.min(scaleX, scaleY);

                w = intrinsicWidth * scale;
                h = intrinsicHeight * scale;

                // Adding 0.5 before the int cast rounds these non-negative sizes to the nearest
                // pixel.
                super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int) (w + 0.5) + pw, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int) (h + 0.5) + ph, MeasureSpec.EXACTLY));
            }
        } else if (useIntrinsicWidth) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Keeps the width spec and derives the height; e.g. w = 300 and a 200 × 100
                // drawable give h = 150.
                h = w * intrinsicHeight / intrinsicWidth;

                super.onMeasure(widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int) (h + 0.5) + ph, MeasureSpec.EXACTLY));
            }
        } else if (useIntrinsicHeight) {
            double intrinsicWidth = d.getIntrinsicWidth();
            double intrinsicHeight = d.getIntrinsicHeight();

            if (intrinsicHeight <= 0) {
                // image has no associated information for intrinsic sizing
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                // Mirror of the width case; e.g. h = 150 and a 200 × 100 drawable give w = 300.
                w = h * intrinsicWidth / intrinsicHeight;

                super.onMeasure(MeasureSpec.makeMeasureSpec(
                        (int) (w + 0.5) + pw, MeasureSpec.EXACTLY), heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
