/*
 * Supplies a ViewPager with FolderFragment pages kept in a list, and installs itself in its
 * constructor as the pager's adapter and page-change listener. Pages are found by their own
 * fragmentIndex through getOrCreatePage, which appends a new fragment when none matches, so a
 * page's list position and its fragmentIndex can differ. Each page selection is passed to the
 * circle indicator so its dot follows the pager.
 */
package com.telvanix.launcher9.common;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.telvanix.launcher9.launcher.FolderFragment;

import java.util.ArrayList;

public class PagesAdapter extends android.support.v4.app.FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

	private boolean dockable;
	public ArrayList<FolderFragment> pages;
	private final ViewPager pager;
	private com.viewpagerindicator.CirclePageIndicator indicator;
	private int lastPosition = 0;

	public int initialPage = 1;
	
	public PagesAdapter(android.support.v4.app.FragmentManager fm, ViewPager pager, com.viewpagerindicator.CirclePageIndicator indicator, boolean dockable) {
		super(fm);
		
		// The list is created before setAdapter below, because the pager may query the adapter as
		// soon as it is attached.
		this.pages = new ArrayList<FolderFragment>();
		this.dockable = dockable;
		this.pager = pager;
		this.indicator = indicator;
		
		pager.setAdapter(this);
		pager.setOnPageChangeListener(this);
	}
	
	public PagesAdapter(android.support.v4.app.FragmentActivity ac, ViewPager pager, com.viewpagerindicator.CirclePageIndicator indicator) {
		this(ac.getSupportFragmentManager(), pager, indicator);
	}

	public PagesAdapter(android.support.v4.app.FragmentManager fm, ViewPager pager, com.viewpagerindicator.CirclePageIndicator indicator) {
		// Without the flag, new pages are created with folderMode false.
		this(fm, pager, indicator, false);
	}
	
	/**
	 * Each change to pages is followed by notifyDataSetChanged(). Callers that edit the list from getPages() directly
	 * skip that call.
	 */
	public void addPage(FolderFragment fragment) {
		pages.add(fragment);
		notifyDataSetChanged();
	}
	
	public void removePage(int index) {
		pages.remove(index);
		notifyDataSetChanged();
	}
	
	public void clearPages() {
		pages.clear();
		notifyDataSetChanged();
	}
	
	public FolderFragment getOrCreatePage(int fragmentIndex) {
		for (int i = 0; i < pages.size(); i++) {
			FolderFragment currentFragment = pages.get(i);
			if (currentFragment.fragmentIndex == fragmentIndex)
			{
				// lastPosition keeps the largest fragmentIndex found so far; pages created further
				// down do not update it.
				if (fragmentIndex >= lastPosition)
					lastPosition = fragmentIndex;
				return currentFragment;
			}
		}
		
		// Example: with pages holding indices 0 and 2, asking for index 1 appends a new page at
		// list position 2.
		FolderFragment newFragment = FolderFragment.newInstance();
		newFragment.folderMode = dockable;
		newFragment.fragmentIndex = fragmentIndex;
		addPage(newFragment);
		return newFragment;
	}

	public ArrayList<FolderFragment> getPages() {
		return pages;
	}

	@Override
	public int getItemPosition(Object obj) {
		// Because every item reports as unchanged, notifyDataSetChanged never moves or drops pages
		// the pager already shows; only the count it reads changes.
		return POSITION_UNCHANGED;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Fragment getItem(int position) {
		return pages.get(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		indicator.setCurrentItem(position);
	}

}
