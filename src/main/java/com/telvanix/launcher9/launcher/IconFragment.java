/*
 * Defines the contract that every icon holder meets. IconLayout keeps one through setIconFragment
 * and reads isLabelHidden when binding. Home and FolderLayout call setEditMode on an open folder's
 * holder, which closes that folder; with true it also removes the folder's icon once the folder
 * has closed.
 */
package com.telvanix.launcher9.launcher;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

/**
 * A place that holds icons: a home page, a folder's page or the dock. The drag listeners move
 * icons between them through this.
 */
public interface IconFragment {

	void updateIcon(IconLayout icon, Boolean reindex, boolean detach);

	void addIcon(IconLayout icon, int position, Boolean reindex, boolean attach);

	void setCellSize(int refIndex, int targetIndex);

	void removeIcon(IconLayout icon);

	void dropIcon(IconLayout icon);

	void setEditMode(boolean active);

	int indexOfIcon(IconLayout icon);

	List<IconLayout> getApplications();

	int getFragmentIndex();

	int getFragmentWidth();

	int getFragmentHeight();

	int getFragmentSize();

	boolean isEditing();

	boolean isDragging();

	boolean isLabelHidden();

	boolean canDrop();

	boolean canScroll();

	boolean isLocked();

	IconLayout findIcon(ArrayList<IconLayout> candidates);

	Resources getResources();
}
