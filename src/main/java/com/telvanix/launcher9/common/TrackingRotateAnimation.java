/*
 * A rotate animation that also keeps a list of view groups registered through trackParent,
 * readable through getParents.
 */
package com.telvanix.launcher9.common;

import android.view.ViewGroup;
import android.view.animation.RotateAnimation;

import java.util.ArrayList;

public class TrackingRotateAnimation extends RotateAnimation {
	
	private ArrayList<ViewGroup> parents=new ArrayList<ViewGroup>();
	
	public TrackingRotateAnimation(float fromDegrees, float toDegrees,
			int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType,
				pivotYValue);
	}
	
	public ArrayList<ViewGroup> getParents() {
        return parents;
    }
	
	/**
	 * A null argument clears the list instead of adding, so null is never stored, while duplicates
	 * are kept.
	 */
	public void trackParent(ViewGroup parent) {
        if (parent == null) {
        	parents.clear();
        }
        else {
        	parents.add(parent);
        }
    }
	
}
