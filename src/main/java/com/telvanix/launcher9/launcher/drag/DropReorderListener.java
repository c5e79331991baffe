/*
 * Handles drag events on the page area behind the icons, where a drop past the last occupied cell
 * places the dragged icon at the end of that page. The page's fragment is read from the view's
 * tag. On location and drop events, previewDrop moves the icon once and sets the static dragActive
 * flag. Later events then skip it until a started, exited, ended or drop event here, or
 * DragHighlightListener's entered event, clears the flag. On a drop, settleDrop either finishes a
 * move between fragments or animates the icon from the drop point to its cell. previewDrop writes
 * gridOffset and settleDrop reads it.
 */
package com.telvanix.launcher9.launcher.drag;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.DragEvent;
import android.view.View;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.launcher.FolderLayout;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.launcher.IconFragment;
import com.telvanix.launcher9.launcher.IconLayout;

public class DropReorderListener implements View.OnDragListener {

    boolean wasDragged = false;
    /**
     * Static, so it is shared by every page listener and cleared from DragHighlightListener as
     * well.
     */
    public static boolean dragActive = false;
    /**
     * The page grid offset cached by previewDrop for settleDrop's cell arithmetic.
     */
    int gridOffset;

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean returnResult = true;
        // Returning false on ACTION_DRAG_STARTED stops further events for this drag.
        if (!((IconFragment) v.getTag()).canDrop()){
            return false;
        }
        // While a folder is dragged, fragments not in dragging state accept events but ignore
        // them.
        if (MyApplication.getInstance().home.getSelectedIcon().isFolder() && !((IconFragment) v.getTag()).isDragging()){
            return true;
        }
        final int action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DRAG_STARTED:
                dragActive = false;
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                returnResult = true;
                break;

            case DragEvent.ACTION_DRAG_EXITED:
                dragActive = false;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                dragActive = false;
                break;

            case DragEvent.ACTION_DROP:
                // A drop that arrives before any preview gets one first, so settleDrop works on
                // the moved icon.
                if (!dragActive){
                    previewDrop(v, event);
                }
                settleDrop(v, event);
                dragActive = false;
                break;

            case DragEvent.ACTION_DRAG_LOCATION:
                //get the active Icon Page and figure out if we need to place the icon before or after image depending on drag position
                if (!dragActive){
                    previewDrop(v,event);
                }
                return true;
            default:
                break;
        }

        //return true; if you want to receive future events
        return returnResult;
    }

    /**
     * Always returns true. A drop above the last occupied cell's row, or on that row left of or
     * inside that cell, keeps the previewed placement, as in previewDrop. A drop into a different
     * fragment moves the icon and returns at once. Otherwise the icon slides to its target slot.
     */
    public boolean settleDrop(View v, DragEvent event){
        IconFragment owner = (IconFragment) v.getTag();
        float y = event.getY();
        int gridSize = owner.getFragmentSize();
        IconLayout icon = MyApplication.getInstance().home.getSelectedIcon();

        // This is the origin of the last occupied cell. Example: 6 apps, gridSize 4, width and
        // height 480, offset 10 give column 1 and row 1, so both values are 10 + 120 = 130.
        float selectedX = gridOffset + ((owner.getApplications().size() - 1) % gridSize) * owner.getFragmentWidth() / gridSize;
        float selectedY = gridOffset + ((owner.getApplications().size() - 1)/ gridSize) * owner.getFragmentHeight() / gridSize;
        if (y < selectedY
                || (event.getX() < selectedX + owner.getFragmentWidth() / gridSize && y < selectedY + owner.getFragmentHeight() / gridSize
                )
                ){
            return true;
        }
        // The animation target starts as that same last cell.
        float x = gridOffset + ((owner.getApplications().size() - 1) % gridSize) * owner.getFragmentWidth() / gridSize;
        y = gridOffset + ((owner.getApplications().size() - 1) / gridSize) * owner.getFragmentHeight() / gridSize;
        if (owner.isLocked()) {

            // A locked fragment lays its icons in one centred row of quarter-page slots. Example:
            // page width 480 gives slot 120; with 3 apps and the icon at index 2, x = (480 − 360)
            // / 2 + 240 = 300.
            int fragment = Home.getPageLayout().getPageWidth() / 4;
            x = ((4 * fragment) - (owner.getApplications().size() * fragment))/2
                    + owner.getApplications().indexOf(MyApplication.getInstance().home.getSelectedIcon()) * fragment;
            IconFragment previousOwner = icon.getIconFragment();


            int newCellCount = owner.getApplications().size();

            if (owner != previousOwner) {
                int previousIndex = previousOwner.indexOfIcon(icon);
                int newIndex = owner.indexOfIcon(icon);
                previousOwner.updateIcon(icon, false, true);
                previousOwner.setCellSize(previousOwner.getApplications().size(), previousIndex);
                icon.setOnDragListener(new DragHighlightListener());

                if (event.getX() < fragment ) {
                    //they're dropping to the left of the first icon
                    newCellCount -= newCellCount;
                    owner.addIcon(icon, newCellCount, false, true);
                } else {
                    //they're dropping to the right of the first icon and at end of row
                    owner.addIcon(icon, newCellCount, false, true);
                }
                owner.setCellSize(newCellCount, newIndex);
                return true;
            }else{
                // For the same locked fragment the icon animates to its slot in the top row.
                y = 0;
            }
        }else {
            int newCellCount = owner.getApplications().size();
            IconFragment previousOwner = icon.getIconFragment();
            if (owner != previousOwner) {
                int previousIndex = previousOwner.indexOfIcon(icon);
                int newIndex = owner.indexOfIcon(icon);
                previousOwner.updateIcon(icon, false, true);

                previousOwner.setCellSize(previousOwner.getApplications().size(), previousIndex);
                icon.setOnDragListener(new DragHighlightListener());
                // The resize start is floored at 0 when the icon isn't found in the new owner.
                if (newIndex < 0) {
                    newIndex = 0;
                }
                owner.addIcon(icon, newCellCount, false, true);
                owner.setCellSize(newCellCount, newIndex);
                return true;
            }

        }
        // The icon jumps to the drop point, then slides to (x, y) over 175 ms before its icon
        // animation plays.
        icon.setX(event.getX());
        icon.setY(event.getY());
        ObjectAnimator animX = ObjectAnimator.ofFloat(icon, "x", x);
        ObjectAnimator animY = ObjectAnimator.ofFloat(icon, "y", y);
        AnimatorSet animSetXY = new AnimatorSet();
        animSetXY.playTogether(animX, animY);
        animSetXY.setDuration(175);
        animSetXY.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        animSetXY.start();
        icon.playIconAnimation();
        return true;
    }

    /**
     * Moves the dragged icon to the end of this fragment, or to its front when dropped in the left
     * quarter from another page. It returns false after a move and true when it leaves things as
     * they are.
     */
    private boolean previewDrop(View v, DragEvent event){
        IconLayout iconLayout = MyApplication.getInstance().home.getSelectedIcon(); //get the actual layout
        IconFragment owner = (IconFragment) v.getTag();

        // On a locked screen only folder pages (label hidden) accept previews.
        if (MyApplication.getInstance().home.screenLocked && owner.isLabelHidden() == false){
            return true;
        }

        if (!owner.canScroll()){

            MyApplication.getInstance().home.iconLayout.getIconFragment().setEditMode(false);
            iconLayout.findViewById(R.id.label).setVisibility(View.VISIBLE);

        }
        if (owner.isLabelHidden() && !owner.canDrop()){
            return false;
        }
        int gridSize = owner.getFragmentSize();
        int originalIndex = owner.indexOfIcon(iconLayout);

        IconFragment previousOwner = iconLayout.getIconFragment();
        // An icon coming from a droppable folder page onto a non-folder fragment only leaves edit
        // mode here.
        if (previousOwner.isLabelHidden() && previousOwner.canDrop() && previousOwner != owner && !owner.isLabelHidden()){
            owner.setEditMode(false);
            return true;
        }
        gridOffset = Home.getPageLayout().getGridOffset(false);
        float selectedX = gridOffset + ((owner.getApplications().size() - 1) % gridSize) * owner.getFragmentWidth() / gridSize;
        float selectedY = gridOffset + ((owner.getApplications().size() - 1)/ gridSize) * owner.getFragmentHeight() / gridSize;
        // The same region test as in settleDrop: only positions below the last row, or right of
        // the last cell on its row, go on.
        if (event.getY() < selectedY
                || (event.getX() < selectedX + owner.getFragmentWidth() / gridSize && event.getY() < selectedY + owner.getFragmentHeight() / gridSize
                )
                ){
            return true;
        }

        if (owner != previousOwner) {
            // The icon is detached from its old fragment and the old fragment is resized from the
            // vacated index. The icon is also re-tagged with its new page and given a fresh
            // highlight listener.
            int previousIndex = previousOwner.indexOfIcon(iconLayout);
            previousOwner.updateIcon(iconLayout, false, true);
            previousOwner.setCellSize(previousOwner.getApplications().size(), previousIndex);
            iconLayout.appInfo.pageIndex = owner.getFragmentIndex();
            iconLayout.setOnDragListener(new DragHighlightListener());
            // The resize range ends at the new owner's last index, floored at 0 for an empty page.
            originalIndex = owner.getApplications().size() -1;
            if (originalIndex < 0){
                originalIndex = 0;
            }
            if (previousOwner.isLabelHidden()){
                MyApplication.getInstance().home.openFolder.checkEmptyFolder();
            }
        }else{
            owner.updateIcon(iconLayout, false, false);
        }

        // By default the icon is appended after every existing app.
        int newIndex = owner.getApplications().size();
        if (owner != previousOwner) {

            if (!owner.isDragging() && !owner.isLabelHidden()) {
                int fragment = Home.getPageLayout().getPageWidth() / 4;


                if (event.getX() < fragment ) {
                    //they're dropping to the left of the first icon
                    newIndex = 0;
                }
            }
            owner.addIcon(iconLayout, newIndex, false, true);

            if (iconLayout.isFolder()){
                ((FolderLayout)iconLayout.iconContainer.getChildAt(0)).animating = true;
            }
        }else{
            owner.addIcon(iconLayout, newIndex, false, false);
        }
        // Marks the preview as done, so later location events skip it until the flag is cleared.
        owner.setCellSize(newIndex, originalIndex);
        dragActive = true;
        return false;

    }

}
