/*
 * Drives a ScrollView's scroll position rather than transforming a view. On each frame it moves
 * the scroll position in a straight line from a start point to mToY, following the interpolated
 * time. mToY is used as the absolute target position.
 */
package com.fenvimex.platform.core.animation;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ScrollView;

/**
 * Scrolls a ScrollView to toYDelta over the animation's duration.
 */
public class ScrollAnimation extends Animation {
    private final ScrollView mScrollView;
    private final boolean mFromCurrent;
    private final int mToY;
    private int mFromY = 0;

    /**
     * fromCurrent true starts at the current scroll position, false at the top.
     */
    public ScrollAnimation(ScrollView scrollView, boolean fromCurrent, int toYDelta) {
        mScrollView = scrollView;
        mFromCurrent = fromCurrent;
        mToY = toYDelta;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Read when the animation is initialized, not at construction, so a scroll made between
        // the two sets the start point.
        mFromY = mFromCurrent ? mScrollView.getScrollY() : 0;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // With mFromY 100, mToY 500 and time 0.25, this scrolls to 200; the horizontal position is
        // left as it is.
        mScrollView.scrollTo(mScrollView.getScrollX(), (int) (mFromY + (mToY - mFromY) * interpolatedTime));
    }
}
