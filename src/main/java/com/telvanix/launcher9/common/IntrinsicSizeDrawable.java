/*
 * Wraps another drawable and forwards drawing, alpha, color filter and opacity to it, while
 * keeping the inner drawable at its own intrinsic size.
 */
package com.telvanix.launcher9.common;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class IntrinsicSizeDrawable extends Drawable {
	private final Drawable inner;
	public IntrinsicSizeDrawable(Drawable inner) {
		this.inner = inner;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		// The inner drawable is pinned to the top-left corner at its intrinsic size, so a 48x48
		// inner inside bounds 10,10,110,110 gets 10,10,58,58 and is not stretched.
		inner.setBounds(
				left,
				top,
				left + inner.getIntrinsicWidth(),
				top + inner.getIntrinsicHeight()
				);
	}

	@Override
	public void draw(Canvas canvas) {
		inner.draw(canvas);
	}

	@Override
	public void setAlpha(int alpha) {
		inner.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		inner.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return inner.getOpacity();
	}
}
