package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu view library (no registry serves it), written from the app's calls:
 * a left menu that slides in over an activity's content and out again.
 * attachToActivity moves the activity's views (SLIDING_CONTENT: the content view, so call it after
 * setContentView; SLIDING_WINDOW: the whole window) into this view and puts the menu above them.
 * A swipe to the right opens the menu (from anywhere with TOUCHMODE_FULLSCREEN, from the left edge
 * with TOUCHMODE_MARGIN); a swipe to the left or a touch on the content beside it closes it.
 */
public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;

    public static final int SLIDING_WINDOW = 0;
    public static final int SLIDING_CONTENT = 1;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private static final int ANIMATION_MS = 250;

    private final FrameLayout content;
    private final FrameLayout menuHolder;
    private final int touchSlop;
    private final int marginWidth;
    private final int contentVisibleWidth;
    private final int maxMenuWidth;

    private View menu;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean menuShowing;

    private float downX;
    private float downY;
    private boolean tracking;
    private boolean touchOnContent;

    public SlidingMenu(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (24 * density);
        contentVisibleWidth = (int) (56 * density);
        maxMenuWidth = (int) (320 * density);

        content = new FrameLayout(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        menuHolder = new FrameLayout(context);
        menuHolder.setClickable(true);
        TypedArray windowBackground = context.obtainStyledAttributes(new int[]{android.R.attr.windowBackground});
        menuHolder.setBackground(windowBackground.getDrawable(0));
        windowBackground.recycle();
        ViewCompat.setElevation(menuHolder, 16 * density);
        menuHolder.setVisibility(GONE);
        addView(menuHolder, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's views into this view, under the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent;
        if (slideStyle == SLIDING_WINDOW) {
            parent = (ViewGroup) activity.getWindow().getDecorView();
            View windowRoot = parent.getChildAt(0);
            parent.removeView(windowRoot);
            content.addView(windowRoot);
        } else {
            parent = (ViewGroup) activity.findViewById(android.R.id.content);
            while (parent.getChildCount() > 0) {
                View child = parent.getChildAt(0);
                parent.removeViewAt(0);
                content.addView(child);
            }
        }
        parent.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The stand-in has the left menu only. */
    public void setMode(int mode) {
    }

    public void setMenu(int layoutResId) {
        setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, menuHolder, false));
    }

    public void setMenu(View view) {
        menu = view;
        menuHolder.removeAllViews();
        menuHolder.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getMenu() {
        return menu;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    /** While disabled, swipes neither open nor close the menu. */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public void showMenu() {
        if (menuShowing) {
            return;
        }
        menuShowing = true;
        menuHolder.animate().cancel();
        if (menuHolder.getVisibility() != VISIBLE) {
            menuHolder.setTranslationX(-menuHolder.getLayoutParams().width);
            menuHolder.setVisibility(VISIBLE);
        }
        menuHolder.animate().translationX(0).setDuration(ANIMATION_MS);
    }

    public void showContent() {
        if (!menuShowing) {
            return;
        }
        menuShowing = false;
        menuHolder.animate().cancel();
        menuHolder.animate().translationX(-menuHolder.getWidth()).setDuration(ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (!menuShowing) {
                            menuHolder.setVisibility(GONE);
                        }
                    }
                });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        menuHolder.getLayoutParams().width = Math.max(0, Math.min(width - contentVisibleWidth, maxMenuWidth));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tracking = slidingEnabled && (menuShowing || touchModeAbove == TOUCHMODE_FULLSCREEN
                        || (touchModeAbove == TOUCHMODE_MARGIN && downX <= marginWidth));
                touchOnContent = menuShowing && downX > menuHolder.getWidth();
                return touchOnContent;
            case MotionEvent.ACTION_MOVE:
                return slideOnSwipe(event);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return tracking || touchOnContent;
            case MotionEvent.ACTION_MOVE:
                slideOnSwipe(event);
                return true;
            case MotionEvent.ACTION_UP:
                if (touchOnContent) {
                    touchOnContent = false;
                    showContent();
                }
                return true;
            default:
                return true;
        }
    }

    /** Opens or closes the menu once a tracked touch has moved far enough sideways. */
    private boolean slideOnSwipe(MotionEvent event) {
        float dx = event.getX() - downX;
        if (!tracking || Math.abs(dx) < touchSlop || Math.abs(dx) < Math.abs(event.getY() - downY)) {
            return false;
        }
        tracking = false;
        touchOnContent = false;
        if (dx > 0) {
            showMenu();
        } else {
            showContent();
        }
        return true;
    }
}
