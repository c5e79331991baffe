/*
 * Shows a folder icon's contents: a panel three grid cells square, holding a pager and a page
 * indicator. It is laid out at page scale and then scaled down to one cell, with the top-left
 * corner as pivot. The constructor sizes and shrinks it, and the pages are filled from the icon's
 * LayoutApp children on the first attach. The remaining methods walk the adapter's pages to change
 * labels, edit state and emptiness, so they need that first attach to have happened.
 */
package com.telvanix.launcher9.launcher;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.common.PagesAdapter;
import com.telvanix.launcher9.layout.GridMetrics;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.CustomViewPager;

/**
 * A folder's pages, drawn at full size and scaled down to fit its icon; opening the folder zooms
 * the page up to it. Its pager pages only while the folder is open.
 */
public class FolderLayout extends FrameLayout {

	public CustomViewPager pager;
	public CirclePageIndicator indicator;
	public PagesAdapter adapter;
	public boolean animating = false;

	private final IconLayout icon;
	private final GradientDrawable background = new GradientDrawable();

	public FolderLayout(Context context, IconLayout icon) {
		super(context);
		this.icon = icon;
		GridMetrics grid = Home.getPageLayout();
		int padding = grid.getPadding(true);
		// Three cells plus padding on each side: cells of 262 × 414 with padding 16 give a panel
		// of 818 × 1274.
		int width = grid.getCellWidth() * 3 + padding * 2;
		int height = grid.getCellHeight() * 3 + padding * 2;
		setLayoutParams(new LayoutParams(width, height));
		setClipChildren(false);

		background.setColor(0x66ffffff);
		setBackgroundDrawable(background);
		setDefaultCornerRadius();

		pager = new CustomViewPager(context);
		pager.setId(View.generateViewId());
		pager.pagingEnabled = false;
		pager.setClipChildren(false);
		addView(pager, new LayoutParams(width, height));

		indicator = new CirclePageIndicator(context, null);
		addView(indicator, new LayoutParams(width, padding * 2, Gravity.BOTTOM));

		// The longer side is made to fit one cell: a cell size of 262 over 1274 scales the panel
		// by about 0.21.
		float scale = (float) grid.getCellSize() / Math.max(width, height);
		setPivotX(0);
		setPivotY(0);
		setScaleX(scale);
		setScaleY(scale);
	}

	/**
	 * The pages are added once the pager is in the window, where the fragment manager finds it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The adapter is built only once, so a later detach and re-attach keeps the existing
		// pages.
		if (adapter == null) {
			adapter = new PagesAdapter(((FragmentActivity) getContext()).getSupportFragmentManager(), pager, indicator, true);
			indicator.setViewPager(pager);
			for (int i = 0; i < icon.appInfo.children.size(); i++) {
				FolderFragment page = adapter.getOrCreatePage(i);
				for (int j = 0; j < icon.appInfo.children.get(i).apps.size(); j++) {
					page.addAppInfo(icon.appInfo.children.get(i).apps.get(j));
				}
			}
			// Keeps every page instantiated, so the loops over adapter.getPages() and Home's
			// pagesOf see all of them. The floor of 1 covers a folder with no pages.
			pager.setOffscreenPageLimit(Math.max(1, adapter.getCount()));
		}
	}

	public void setDefaultCornerRadius() {
		// Uses the unscaled layout width: 818 / 6 rounds the corners by about 136, while the
		// pressed look, 818 / 24, gives about 34.
		background.setCornerRadius(getLayoutParams().width / 6f);
	}

	public void setPressedCornerRadius() {
		background.setCornerRadius(getLayoutParams().width / 24f);
	}

	public void setLabelsVisible(boolean visible) {
		for (FolderFragment page : adapter.getPages()) {
			for (IconLayout child : page.iconLayouts) {
				child.findViewById(R.id.label).setVisibility(visible ? VISIBLE : INVISIBLE);
			}
		}
	}

	public void enterEditMode(IconLayout selected) {
		MyApplication.getInstance().editMode = true;
		for (FolderFragment page : adapter.getPages()) {
			page.updateIconEditState();
		}
		MyApplication.getInstance().launcher.showFolderEditControls(true);
	}

	public void exitEditMode() {
		for (FolderFragment page : adapter.getPages()) {
			page.refreshIcons();
		}
	}

	/**
	 * A folder left with no icons closes, and its icon goes.
	 */
	public void checkEmptyFolder() {
		// Returns at the first page that holds any app, so a folder with no pages at all counts as
		// empty.
		for (FolderFragment page : adapter.getPages()) {
			if (page.getApplications().size() > 0) {
				return;
			}
		}
		Home home = MyApplication.getInstance().launcher;
		if (home.screenLocked && home.iconLayout == icon) {
			// Closing with true removes the folder's icon once it has closed.
			icon.getIconFragment().setEditMode(true);
		} else {
			((FolderFragment) icon.getIconFragment()).removeIconWithAnimation(icon);
		}
	}

	public void scrollToPage(int pages) {
		// Moves relative to the current page, and ViewPager clamps a target past either end.
		pager.setCurrentItem(pager.getCurrentItem() + pages, true);
	}
}
