/*
 * A RelativeLayout that can paint a black veil behind its children. setEnableDarkPaint turns the
 * veil on or off and setRatio fades it, and each one redraws at once.
 */
package com.galvolin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The lock screen's inner wrapper. With the dark paint on it draws a dark veil over its wallpaper,
 * under its children; the veil lightens as the unlock swipe's ratio goes from 0 to 1.
 */
public class MyCustomLayout extends RelativeLayout {

	private static final int VEIL_ALPHA = 120;

	private boolean darkPaintEnabled = false;
	private float ratio = 0;
	private final Paint darkPaint = new Paint();

	public MyCustomLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableDarkPaint(boolean enabled) {
		darkPaintEnabled = enabled;
		// A ViewGroup skips onDraw while willNotDraw is set, so the veil can only draw once this
		// flag is cleared.
		setWillNotDraw(!enabled);
		invalidate();
	}

	public void setRatio(float ratio) {
		this.ratio = ratio;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (darkPaintEnabled) {
			// The alpha is 120 × (1 − ratio), cut to an int: a ratio of 0 gives 120, 0.5 gives 60
			// and 1 gives a clear veil.
			darkPaint.setColor(Color.argb((int) (VEIL_ALPHA * (1 - ratio)), 0, 0, 0));
			canvas.drawRect(0, 0, getWidth(), getHeight(), darkPaint);
		}
	}
}
