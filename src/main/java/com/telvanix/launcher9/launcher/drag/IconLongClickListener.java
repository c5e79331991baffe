/*
 * Handles a long press on a launcher icon. When icons are locked, the press is consumed with no
 * effect. For an icon inside an open folder (label hidden and droppable), the folder layout enters
 * edit mode and the folder's name editor is moved into Home.bigFolderContainer. Any other icon
 * goes to the shared drag controller's placeIcon. The pressed icon is kept in the static
 * selectedIcon.
 */
package com.telvanix.launcher9.launcher.drag;

import android.view.View;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.launcher.FolderFragment;
import com.telvanix.launcher9.launcher.FolderLayout;
import com.telvanix.launcher9.launcher.Home;
import com.telvanix.launcher9.launcher.IconFragment;
import com.telvanix.launcher9.launcher.IconLayout;

public class IconLongClickListener implements View.OnLongClickListener {

    public static IconLayout selectedIcon;

    /**
     * The fragment argument is not used.
     */
    public IconLongClickListener(IconFragment iconFragment) {
    }

    @Override
    public boolean onLongClick(View v) {

        if(MyApplication.getInstance().iconsLocked)
            return true;

        IconLayout iconLayout = (IconLayout) v;
        selectedIcon = iconLayout;

        if(iconLayout.getIconFragment().isLabelHidden() && iconLayout.getIconFragment().canDrop() ){

            // The folder layout is the direct parent of the folder's pager
            FolderLayout folderlayout = (FolderLayout) ((FolderFragment)iconLayout.getIconFragment()).pager.getParent();
            folderlayout.enterEditMode(iconLayout);

            // Four parents up from the folder's pager is the folder's own icon layout, whose
            // fragment owns the name editor.
            IconLayout folderIconLayout = (IconLayout) ((FolderFragment)iconLayout.getIconFragment()).pager.getParent().getParent().getParent().getParent();
            ((FolderFragment)folderIconLayout.getIconFragment()).nameEditor.setText( ((FolderFragment)folderIconLayout.getIconFragment()).nameEditor.getText()) ;

            // The container is emptied first so it holds only this editor.
            Home.bigFolderContainer.removeAllViews();
            Home.bigFolderContainer.addView(((FolderFragment)folderIconLayout.getIconFragment()).nameEditor);

        }
        else
        {
            MyApplication.getInstance().dragController.placeIcon(iconLayout, false);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
}
