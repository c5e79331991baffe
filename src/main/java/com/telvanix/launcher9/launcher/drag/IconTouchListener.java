/*
 * Detects a hold on a launcher icon. ACTION_DOWN clears longPressed and starts a 200 ms timer
 * whose finish sets it; a move after that removes the icon from its fragment, and ACTION_UP
 * cancels the timer. While the drag controller's screen is locked, touches on non-scrollable
 * fragments or on folders only turn edit mode off. The returned flag tells Android whether the
 * touch was consumed.
 */
package com.telvanix.launcher9.launcher.drag;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.launcher.IconFragment;
import com.telvanix.launcher9.launcher.IconLayout;

public final class IconTouchListener implements View.OnTouchListener {

    // Marks the touch as a long press once it has been held for 200 ms
    private CountDownTimer pressTimer = new CountDownTimer(200, 10)
    {
        @Override
        public void onTick(long millisUntilFinished)
        {

        }

        @Override
        public void onFinish()
        {
            longPressed = true;
        }

    };
    /**
     * Written by the timer's onFinish and read on ACTION_MOVE; it stays true until the next
     * ACTION_DOWN, so each later move calls removeIcon again.
     */
    boolean longPressed;

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return handleTouch(v, event);
    }

    public boolean handleTouch(View v, MotionEvent event) {
        boolean result = true;
        IconLayout iconLayout = (IconLayout) v;
        IconFragment iconFragment = iconLayout.getIconFragment();

        if (!iconFragment.canScroll() && MyApplication.getInstance().dragController.screenLocked) {
            // Turns off edit mode on the drag controller's current icon, not on the touched one.
            MyApplication.getInstance().dragController.iconLayout.getIconFragment().setEditMode(false);
        } else {

            if (iconLayout.isFolder() && MyApplication.getInstance().dragController.screenLocked) {
                iconFragment.setEditMode(false);
            } else {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    longPressed = false;
                    pressTimer.start();
                    // Returning false on ACTION_DOWN leaves the event to the view's own handling,
                    // such as its long-click listener.
                    result = false;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (longPressed) {
                        iconFragment.removeIcon(iconLayout);
                        result = false;
                    }
                } else {
                    // ACTION_CANCEL and other actions also land here but do not cancel the timer.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        pressTimer.cancel();
                    }
                    result = false;
                }
            }
        }

        return result;
    }
}
