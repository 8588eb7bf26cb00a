/*
 * Hides this layout when a measure pass offers less height than its last laid-out height and shows
 * it again when more is offered, then lets LinearLayout measure as usual; equal heights leave
 * visibility unchanged.
 */
package com.ixdevia.app.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutBottomMenu extends LinearLayout {
	
	private final static String TAG = "LinearLayoutBottomMenu";

	public LinearLayoutBottomMenu(final Context context) {
		super(context);
	}
	
	public LinearLayoutBottomMenu(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LinearLayoutBottomMenu(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public LinearLayoutBottomMenu(final Context context, final AttributeSet attrs, final int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		final int proposedHeight = MeasureSpec.getSize(heightMeasureSpec);
		// getHeight() is the height from the previous layout pass, so it is 0 before the first
		// layout and any positive offered height makes the view visible.
		final int actualHeight = getHeight();

		Log.d(TAG, "onMeasure: proposedHeight: " + proposedHeight + " actualHeight: " + actualHeight);
		
		// For example, a 600-pixel layout offered 400 becomes GONE, and a later offer of 700 makes
		// it VISIBLE again.
		if ( actualHeight > proposedHeight ) {
			this.setVisibility(View.GONE);
			
		} else if ( actualHeight < proposedHeight ) {
			this.setVisibility(View.VISIBLE);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
