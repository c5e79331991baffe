/*
 * Handles drag events delivered to one icon view: it reorders icons within and between pages and
 * lets an icon be dropped onto another icon. onDrag exits early when the app-wide drag lock is set
 * or the icon's fragment refuses drops; otherwise it forwards each event to one handler. While the
 * pointer is over the centre band of a target icon, onMoved highlights it and sets highlighted. In
 * the edge bands, onMoved removes the dragged icon and reinserts it beside the target, then sets
 * handled so each hover reorders only once. handleDrop reads highlighted to decide between adding
 * the icon to a folder and grouping two icons, and onEnded restores the dragged icon and spills
 * pages holding more than 16 icons.
 */
package com.telvanix.launcher9.launcher.drag;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.layout.LayoutApp;
import com.telvanix.launcher9.launcher.FolderFragment;
import com.telvanix.launcher9.launcher.FolderLayout;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.launcher.IconFragment;
import com.telvanix.launcher9.launcher.IconLayout;

import java.util.ArrayList;

public class DragHighlightListener implements View.OnDragListener {
    /**
     * Set after onMoved performs a reorder, so later location events in the same hover do nothing.
     * It is cleared on enter, exit, a return to the centre band, and a drop without a highlight.
     */
    private boolean handled = false;
    /**
     * True while this target shows the drop-target background. handleDrop uses it to decide
     * whether a drop merges icons or only replays the dragged icon's animation.
     */
    private boolean highlighted = false;

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean returnResult = true;
        // While the shared drag lock is set, every event is accepted but ignored.
        if (MyApplication.getInstance().dragLocked){
            return true;
        }
        // Returning false to ACTION_DRAG_STARTED makes Android stop sending this view events for
        // the rest of the drag.
        if (!((IconLayout) v).getIconFragment().canDrop()){
            return false;
        }
        final int action = event.getAction();

        switch (action) {
            case DragEvent.ACTION_DRAG_ENDED:
                onEnded(v, event);
                break;
            case DragEvent.ACTION_DRAG_STARTED:
                onStarted(v, event);
                returnResult = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                onMoved(v, event);
                break;

            case DragEvent.ACTION_DRAG_ENTERED: {
                onEntered(v, event);
                break;
            }
            case DragEvent.ACTION_DRAG_EXITED:
                onExited(v, event);
                returnResult = true;
                break;
            case DragEvent.ACTION_DROP:
                // The drop result goes back to the system, which reports it to the drag source.
                returnResult = handleDrop(v, event);
                break;

            default:
                break;
        }

        //return true; if you want to receive future events
        return returnResult;
    }

    private void onEntered(final View v, final DragEvent event) {
        // Entering a new icon allows one fresh reorder and clears the page listener's flag, so
        // DropReorderListener can preview again.
        handled = false;
        DropReorderListener.dragActive = false;
    }

    private void onEnded(final View v, final DragEvent event) {
        // The dragged icon comes from Home rather than from v, because every icon's listener
        // receives the ended event.
        IconLayout iconLayout = MyApplication.getInstance().home.getSelectedIcon();
        // Undoes onStarted, which hid the wrapper while the drag shadow was shown.
        iconLayout.getInnerWrapper().setVisibility(View.VISIBLE);
        if (iconLayout.getIconFragment() != null && (iconLayout.getIconFragment().isLabelHidden() == false || iconLayout.getIconFragment().canDrop()))
        {
            iconLayout.playIconAnimation();

            iconLayout.positionDeleteButton();
        }


        // Each icon receiving the ended event clears its own highlight.
        v.setBackgroundDrawable(null);


        final IconFragment iconFragment = iconLayout.getIconFragment();

        if (iconFragment != null) {

            // A page holds 16 icons. After 100 ms, each overflow icon moves to the front of the
            // following page, and the loop repeats while a page is still over 16. Example: 17 on
            // page 0 pushes one icon to page 1; if page 1 then has 17, one goes on to page 2. The
            // fragment must be a FolderFragment; a missing following page is made.
            if (iconFragment.getApplications().size() > 16) {
                // move icons beyond the 16th onto the following pages
                new Handler().postDelayed(new Runnable() {
                    final MyApplication app = MyApplication.getInstance();
                    // The starting page index is captured when the runnable is built and advances
                    // once per spilled icon.
                    int index = iconFragment.getFragmentIndex();
                    FolderFragment folder = (FolderFragment) iconFragment;

                    @Override
                    public void run() {
                        while (folder.iconLayouts.size() > 16) {

                            IconLayout iconLayout = folder.iconLayouts.get(16);
                            // The listener is detached before the icon leaves this page; addIcon
                            // on the next page places it afresh.
                            iconLayout.setOnDragListener(null);
                            folder.updateIcon(iconLayout, true, true);
                            index++;
                            // Incrementing index first makes getOrCreatePage return the page after
                            // the one being emptied.
                            FolderFragment folder2 = app.pagerAdapter.getOrCreatePage(index);
                            // A page not shown yet, as a new last one, shows the app when it loads.
                            if (!folder2.loaded) {
                                folder2.addApplication(iconLayout.appInfo);
                                break;
                            }
                            // Position 0 puts the spilled icon at the front of the next page,
                            // which may push that page over 16 and repeat the loop.
                            folder2.addIcon(iconLayout, 0, true, true);
                            folder2.updateIconEditState();
                            // The receiving page becomes the one checked on the next pass.
                            folder = folder2;
                        }
                    }
                }, 100);
            }
        }
    }

    /**
     * Only the listener on the dragged icon itself acts here. It stops any running animation and
     * hides the inner wrapper so only the drag shadow shows; onEnded makes the wrapper visible
     * again.
     */
    private void onStarted(final View v, final DragEvent event) {
        final IconLayout selectedIcon = MyApplication.getInstance().home.getSelectedIcon();
        final IconLayout newIcon = (IconLayout) v;
        if (newIcon == selectedIcon) {
            final ViewGroup wrapper = selectedIcon.getInnerWrapper();


            wrapper.clearAnimation();
            wrapper.setVisibility(View.INVISIBLE);

        }
    }

    private void onMoved(final View v, final DragEvent event) {
        final IconLayout iconLayout = MyApplication.getInstance().home.getSelectedIcon();
        final IconLayout newIcon = (IconLayout) v;
        // This check runs before the handled test, so it repeats on every location event while the
        // target's fragment can't scroll.
        if (!newIcon.getIconFragment().canScroll()){

            MyApplication.getInstance().home.iconLayout.getIconFragment().setEditMode(false);
            iconLayout.findViewById(R.id.label).setVisibility(View.VISIBLE);

        }
        // Skips the rest when this hover already reordered, when hovering over the dragged icon
        // itself, or when no icon is selected.
        if (handled) {
            return;
        }
        if (newIcon == iconLayout) {
            return;
        }
        if (iconLayout == null) {
            return;
        }
        IconFragment newIconFragment = newIcon.getIconFragment();

        // A dragged folder may only move into a fragment that reports isDragging.
        if (iconLayout.isFolder()) {

            //don't allow folder into folder
            if (!newIconFragment.isDragging()) {
                return;
            }
        }

        // An icon coming from a label-hidden, droppable fragment never reorders here. Only when
        // the pointer is within the label's height of the bottom (y above height minus label
        // height) is edit mode switched off and the label shown.
        if (iconLayout.getIconFragment().isLabelHidden() && (iconLayout.getIconFragment().canDrop() && iconLayout.getIconFragment() != newIcon.getIconFragment())){
            if (event.getY() > iconLayout.height - iconLayout.findViewById(R.id.label).getMeasuredHeight()){
                newIcon.getIconFragment().setEditMode(false);
                iconLayout.findViewById(R.id.label).setVisibility(View.VISIBLE);
            }
            return;
        }else {
            // A target that isn't editing refuses icons from a fragment that is.
            if (!newIconFragment.isEditing() && iconLayout.getIconFragment().isEditing()){
                return;
            }

        }

        int newIconFragmentIndex = newIconFragment.indexOfIcon(newIcon);
        int replaceIconSpot = newIconFragment.indexOfIcon(iconLayout);
        int originalIconFragmentIndex = iconLayout.getIconFragment().indexOfIcon(iconLayout);
        // The target must be in its own fragment, or there is nowhere to insert.
        if (newIconFragmentIndex == -1) {
            return;
        }
        // An icon absent from the target fragment gets spot 20, so the comparisons below treat it
        // as lying after any target index under 20.
        if (replaceIconSpot == -1) {
            replaceIconSpot = 20;
        }
        // Clamped to at least 1 because the cross-fragment branch subtracts 1 before resizing,
        // giving 0 at least.
        if (originalIconFragmentIndex < 1){
            originalIconFragmentIndex = 1;
        }

        // The edge bands are iconLayout.width / gridSize wide. Example: width 240 and gridSize 4
        // give 60 px bands, so on a 200 px wide target only x between 60 and 140 highlights.
        int gridSize = newIconFragment.getFragmentSize();
        // dragged over the middle of an icon: highlight it as a drop target
        if (event.getX() > iconLayout.width/gridSize
                && event.getX() < v.getWidth() - ((iconLayout.width/gridSize))
                ) {
            handled = false;
            // Icons in label-hidden fragments, and dragged folders, never highlight a target.
            if (newIconFragment.isLabelHidden() == true || iconLayout.isFolder()){
                return;
            }

            // A folder whose last page already holds 9 or more apps is not highlighted, matching
            // the same limit in handleDrop.
            if (newIcon.isFolder()) {
                ViewGroup iconContainer = (ViewGroup) newIcon.findViewById(R.id.icon_container);
                FolderLayout folderLayout = (FolderLayout) iconContainer.getChildAt(0);
                FolderFragment lastPage = folderLayout.adapter.pages.get(folderLayout.adapter.pages.size() - 1);
                if (lastPage.getApplications().size() >= 9) {
                    highlighted = false;
                    return;
                }
            }


            Drawable d = newIconFragment.getResources().getDrawable(R.drawable.shape_droptarget);

            // Alpha 20 of 255 keeps the highlight faint.
            d.setAlpha(20);
            v.setBackgroundDrawable(d);
            highlighted = true;
            return;

        }
        // In an edge band the icon is no longer a drop target.
        v.setBackgroundDrawable(null);
        highlighted = false;

        // In the right band, when the target sits directly before the dragged icon, the order
        // already matches. Example: fragment width 480, gridSize 4 and padding 10 give (120 − 10)
        // × 2 = 220, so on a 240 px target this means x ≥ 20.
        if (event.getX() >= v.getWidth() - (newIconFragment.getFragmentWidth()/gridSize - Home.getPageLayout().getCellPadding()) * 2
                && newIconFragmentIndex + 1 == replaceIconSpot) {
            return;
        }
        // Left band with the dragged icon earlier than the target: the insert index steps back
        // one, floored at 0. Example: target 5 and dragged 2 give 4.
        if (event.getX() <= iconLayout.width/gridSize && replaceIconSpot < newIconFragmentIndex) {

            newIconFragmentIndex--;

            if (newIconFragmentIndex < 0) {
                newIconFragmentIndex = 0;
            }
        }
        // Right band with the dragged icon later than the target: insert after the target.
        // Example: target 5 and dragged 8 give 6.
        if (replaceIconSpot > newIconFragmentIndex && event.getX() >= (v.getWidth() - (iconLayout.width/gridSize))) {
            newIconFragmentIndex++;
        }

        IconFragment watchedIconFragment = iconLayout.getIconFragment();

        // Within one fragment the icon is detached with (false, false). Across fragments the third
        // argument is true, and the source is resized from the icon's old position.
        if (newIconFragment == watchedIconFragment) {
            watchedIconFragment.updateIcon(iconLayout, false, false);
        } else {
            watchedIconFragment.updateIcon(iconLayout, false, true);
            int originalIconFragmentSize = watchedIconFragment.getApplications().size();
            originalIconFragmentIndex -= 1;
            watchedIconFragment.setCellSize(originalIconFragmentSize, originalIconFragmentIndex);
            iconLayout.appInfo.pageIndex = newIconFragment.getFragmentIndex();
            // Across fragments the resize range runs to the end of the target fragment.
            replaceIconSpot = newIconFragment.getApplications().size();
            // The moved icon gets a fresh listener, so its handled and highlighted flags start
            // cleared.
            iconLayout.setOnDragListener(new DragHighlightListener());
            if (watchedIconFragment.isLabelHidden()){
                // Leaving a folder page may empty the open folder, which checkEmptyFolder handles.
                MyApplication.getInstance().home.openFolder.checkEmptyFolder();
            }
        }



        // Keeps the insert index within range. Example: 4 apps and index 5 give 3.
        if (newIconFragmentIndex >= newIconFragment.getApplications().size()) {
            newIconFragmentIndex = newIconFragment.getApplications().size() - 1;
        }

        if (newIconFragment != watchedIconFragment) {

            if (watchedIconFragment.isLabelHidden()){
                newIconFragment.addIcon(iconLayout, newIconFragmentIndex, false, true);
            }else {
                newIconFragment.addIcon(iconLayout, newIconFragmentIndex, false, true);

            }
            if (iconLayout.isFolder()){
                ((FolderLayout) iconLayout.iconContainer.getChildAt(0)).animating = true;

            }

        } else {
            newIconFragment.addIcon(iconLayout, newIconFragmentIndex, false, false);

        }

        // The resize runs between the insert index and the old spot. Setting handled then blocks
        // further reorders until exit or re-entry.
        newIconFragment.setCellSize(newIconFragmentIndex, replaceIconSpot);
        handled = true;
    }

    private void onExited(final View v, final DragEvent event) {
        // Leaving an icon drops its highlight and allows a new reorder on the next entry.
        v.setBackgroundDrawable(null);
        handled = false;
        highlighted = false;

    }

    private Boolean handleDrop(final View v, final DragEvent event) {
        v.setBackgroundDrawable(null);
        final IconLayout iconLayout = MyApplication.getInstance().home.getSelectedIcon();
        final IconLayout newIcon = (IconLayout) v;
        // A drop on the dragged icon itself changes nothing.
        if (v == iconLayout) {
            return true;

        }
        // Only highlighted drops merge icons; other drops keep the placement already made by
        // onMoved.
        if (highlighted) {
            if (newIcon.appInfo.type == LayoutApp.TYPE_FOLDER) {

                // A folder is never put inside a folder.
                if (iconLayout.appInfo.type == LayoutApp.TYPE_FOLDER) {
                    return true;
                }
                // newIndex is the last index of the target's page, and the original index is
                // clamped to it for the resize at the end.
                int newIndex = newIcon.getIconFragment().getApplications().size() - 1;
                int originalIndex = iconLayout.getIconFragment().indexOfIcon(iconLayout);

                // A source that is a folder page (label hidden) detaches with true as the second
                // argument; other sources use false.
                if (iconLayout.getIconFragment().isLabelHidden()){
                    iconLayout.getIconFragment().updateIcon(iconLayout, true, true);
                }else{
                    iconLayout.getIconFragment().updateIcon(iconLayout, false, true);
                }

                if (originalIndex > newIcon.getIconFragment().getApplications().size() - 1) {
                    originalIndex = newIcon.getIconFragment().getApplications().size() - 1;
                }

                ViewGroup iconContainer = (ViewGroup) newIcon.findViewById(R.id.icon_container);
                FolderLayout folderLayout = (FolderLayout) iconContainer.getChildAt(0);
                // The icon goes to the folder's last page, and a page holding 9 or more apps ends
                // the drop.
                int index = folderLayout.adapter.pages.size() - 1;
                FolderFragment folderFragment = folderLayout.adapter.pages.get(folderLayout.adapter.pages.size() - 1);
                if (folderFragment.getApplications().size() >= 9) {
                    return true;
                }
                folderFragment = folderLayout.adapter.pages.get(index);

                folderFragment.addIcon(iconLayout, -1, true, true);

                ((TextView) iconLayout.findViewById(R.id.label)).setVisibility(View.INVISIBLE);
                iconLayout.clearAnimation();
                iconLayout.hideDeleteButton();

                newIcon.getIconFragment().setCellSize(newIndex, originalIndex);

                if (newIcon.isFolder()) {
                    if (MyApplication.getInstance().home.openFolder != null) {
                        MyApplication.getInstance().home.openFolder.checkEmptyFolder();
                    }
                }


                return true;
            } else if (newIcon.getIconFragment().isDragging()) {

                // Over a target whose fragment reports isDragging, both icons lose their drag
                // listeners and are passed together to findIcon.
                ArrayList<IconLayout> iconLayouts = new ArrayList<IconLayout>();
                iconLayouts.add(newIcon);
                iconLayouts.add(iconLayout);

                newIcon.setOnDragListener(null);
                iconLayout.setOnDragListener(null);
                newIcon.getIconFragment().findIcon(iconLayouts);
                return true;
            }
        } else {
            // A drop without a highlight resets handled and replays the dragged icon's animation.
            handled = false;
            iconLayout.playIconAnimation();
        }
        return true;
    }

}
