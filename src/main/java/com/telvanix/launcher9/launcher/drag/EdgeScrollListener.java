/*
 * Scrolls pages when a dragged icon lingers over one of the owner's drop zones. Entering the left
 * zone posts a scroll back one page after 600 ms, and entering any other zone posts a scroll
 * forward; exiting before then cancels it. The home pager scrolls unless the screen is locked or
 * the owner is in folder mode, in which case the open folder scrolls, if there is one. setOwner
 * must be called before events arrive.
 */
package com.telvanix.launcher9.launcher.drag;

import android.os.Handler;
import android.view.DragEvent;
import android.view.View;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.launcher.FolderFragment;

public class EdgeScrollListener implements View.OnDragListener {
    private FolderFragment owner;
    /**
     * removeCallbacksAndMessages(null) drops every runnable still pending on this handler, so an
     * exit cancels any queued scroll.
     */
    final Handler handler = new Handler();

    public void setOwner(FolderFragment owner){
        this.owner = owner;
    }
    @Override
    public boolean onDrag(View v, DragEvent event) {

        final Runnable scrollBack = new Runnable() {
            public void run() {
                if (MyApplication.getInstance().home.screenLocked == false && owner.folderMode == false){
                    MyApplication.getInstance().home.scrollBy(-1);
                }else{
                    if (MyApplication.getInstance().home.openFolder != null){
                        MyApplication.getInstance().home.openFolder.scrollToPage(-1);
                    }
                }
            }
        };
        final Runnable scrollForward = new Runnable() {
            public void run() {
                if (MyApplication.getInstance().home.screenLocked == false && owner.folderMode == false){
                    MyApplication.getInstance().home.scrollBy(1);
                }else{
                    if (MyApplication.getInstance().home.openFolder != null){
                        MyApplication.getInstance().home.openFolder.scrollToPage(1);
                    }
                }
            }
        };
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                if (v.equals(owner.leftDropZone)){
                    handler.postDelayed(scrollBack,600);
                }else{
                    handler.postDelayed(scrollForward,600);
                }
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                handler.removeCallbacksAndMessages(null);
                break;
            default:
                break;
        }
        return true;
    }
}
