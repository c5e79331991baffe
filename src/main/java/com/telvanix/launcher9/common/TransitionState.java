/*
 * Pairs an Animation with a list of view groups for callers to read; addGroup(null) empties the
 * list rather than adding to it.
 */
package com.telvanix.launcher9.common;

import android.view.ViewGroup;
import android.view.animation.Animation;

import java.util.ArrayList;

public class TransitionState {
	public Animation animation;
	
	private ArrayList<ViewGroup> groups = new ArrayList<ViewGroup>();
		
	public TransitionState()
	{	
	}
	
	public ArrayList<ViewGroup> getGroups()
	{
		return groups;
	}
	
	public void addGroup(ViewGroup group)
	{
		if (group == null)
			groups.clear();
		else
			groups.add(group);
	}

	public void setAnimation(Animation animation) {
		this.animation = animation;
	}
}
