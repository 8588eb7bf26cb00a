/*
 * CoordinatorLayout behavior for a FloatingActionButton that reacts to nested scroll events:
 * onStartNestedScroll subscribes to vertical scrolls, onNestedScroll picks a direction, and
 * animateOut or animateIn run the scale-and-fade animation. The animatingOut flag, set and cleared
 * by the hide animation's listener, keeps a second hide from starting while one is running.
 */
package com.ixdevia.app.layout_manager;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

/**
 * Hides the floating button (shrinks and fades it) while the list scrolls down, and brings it back
 * when it scrolls up.
 */
public class ScrollAwareFABBehavior extends FloatingActionButton.Behavior {

    /**
     * Shared by both animations so hiding and showing ease the same way.
     */
    public static final Interpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    private boolean animatingOut;

    /**
     * This two-argument constructor lets the behavior be named in a layout through
     * app:layout_behavior, where CoordinatorLayout creates it by reflection.
     */
    public ScrollAwareFABBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child,
                                       View directTargetChild, View target, int axes, int type) {
        // Returning true is what makes onNestedScroll be called for this button.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL
                || super.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, axes, type);
    }

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target,
                               int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type);
        // dyConsumed > 0 means the content moved toward its end; a button that is already not
        // VISIBLE is not hidden again.
        if (dyConsumed > 0 && !animatingOut && child.getVisibility() == View.VISIBLE) {
            animateOut(child);
        } else if (dyConsumed < 0 && child.getVisibility() != View.VISIBLE) {
            animateIn(child);
        }
    }

    private void animateOut(final FloatingActionButton button) {
        ViewCompat.animate(button).scaleX(0.0f).scaleY(0.0f).alpha(0.0f).setInterpolator(INTERPOLATOR).withLayer()
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        animatingOut = true;
                    }

                    @Override
                    public void onAnimationCancel(View view) {
                        animatingOut = false;
                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        animatingOut = false;
                        // INVISIBLE, not GONE: the coordinator sends no scroll events to gone views.
                        view.setVisibility(View.INVISIBLE);
                    }
                }).start();
    }

    private void animateIn(FloatingActionButton button) {
        // Made visible first, otherwise the grow-and-fade-in would run on a view that is not
        // drawn.
        button.setVisibility(View.VISIBLE);
        // setListener(null) drops the hide listener left by animateOut, so its onAnimationEnd
        // cannot make the button INVISIBLE after it reappears.
        ViewCompat.animate(button).scaleX(1.0f).scaleY(1.0f).alpha(1.0f).setInterpolator(INTERPOLATOR).withLayer()
                .setListener(null).start();
    }
}
