/*
 * A ViewPager whose public pagingEnabled flag gates its touch handling; Home and FolderLayout
 * switch the flag as folders open and close.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The app's ViewPager. While paging is disabled it ignores touches, so it keeps its page.
 */
public class CustomViewPager extends ViewPager {

	public boolean pagingEnabled = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Short-circuits, so with paging off the base class never sees the event and no drag
		// starts. Returning false leaves the touch to the children.
		return pagingEnabled && super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return pagingEnabled && super.onInterceptTouchEvent(event);
	}
}
