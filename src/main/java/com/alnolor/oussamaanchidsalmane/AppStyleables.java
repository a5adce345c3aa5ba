package com.alnolor.oussamaanchidsalmane;

/**
 * The attribute arrays of res/values/attrs.xml that the custom views read by index.
 */
final class AppStyleables {

    private AppStyleables() {}

    static final class Styleables {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
        static final int[] TintableImageView = R.styleable.TintableImageView;
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
