/*
 * A ScaleAnimation that also carries a list of view groups, which callers read back through
 * getGroups; the animation itself does not use the list.
 */
package com.telvanix.launcher9.common;

import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;

public class GroupScaleAnimation extends ScaleAnimation {

	private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();
		
	public GroupScaleAnimation(float fromX, float toX, float fromY, float toY,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		super(fromX, toX, fromY, toY, pivotXType, pivotXValue, pivotYType,
				pivotYValue);
	}
	
	public ArrayList<ViewGroup> getGroups()
	{
		return groups;
	}
	
	public void addGroup(ViewGroup group)
	{
		// Passing null empties the whole list instead of adding an entry.
		if (group == null)
			groups.clear();
		else
			groups.add(group);
	};
}
