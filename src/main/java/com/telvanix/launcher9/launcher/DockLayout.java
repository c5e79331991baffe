/*
 * Builds and positions the dock's icons. reloadIcons inflates one IconLayout for each app on the
 * layout manager's first dock page, wires its click, long-click, touch and drag listeners, and
 * then slides the icons into centred slots. As an IconFragment, the dock lets drag code take icons
 * out with updateIcon and put them in with addIcon, recentring the rest. removeAppIcon shrinks a
 * matching icon to nothing before taking it out. The icons list is filled only by populateIcons,
 * so reloadIcons must run before any method that reads it.
 */
package com.telvanix.launcher9.launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.launcher.drag.DragHighlightListener;
import com.telvanix.launcher9.launcher.drag.DropReorderListener;
import com.telvanix.launcher9.launcher.drag.IconClickListener;
import com.telvanix.launcher9.launcher.drag.IconLongClickListener;
import com.telvanix.launcher9.launcher.drag.IconTouchListener;
import com.telvanix.launcher9.layout.LayoutApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Dock row laid out as four slots, built from the apps on the layout's dock page and centred
 * horizontally.
 */
public class DockLayout extends RelativeLayout implements IconFragment {

	/**
	 * The slot width is a quarter of the page width and the height is 90% of the dock_height
	 * dimension; both are set in populateIcons.
	 */
	private int iconWidth;
	private int iconHeight;

	public boolean animationsEnabled = true;
	
    /**
     * Read through canScroll; the dock's touch handler turns edit mode off only while this is
     * false.
     */
    private boolean canDragIcons = true;
    public boolean dragEnabled = true;
 
	/**
	 * Null until populateIcons runs.
	 */
	private List<IconLayout> icons;
	public ArrayList<LayoutApp> appEntries = new ArrayList<LayoutApp>();


	public DockLayout(Context context) {
		super(context);
	}
	
	public DockLayout(Context context,AttributeSet attrs){
        super(context,attrs);
    }
   
    public DockLayout(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

	public void reloadIcons() {
		// Clearing all views first keeps old icon views from staying on screen beside the new
		// ones.
		this.removeAllViews(); 
		populateIcons(0, 0);
		layoutIcons();
	}
	
	private void populateIcons(int startX, int startY) {
		// Let's update the icon width and height.
		this.iconWidth = Home.getPageLayout ().getPageWidth () / 4;
		this.iconHeight = (int)(getResources ().getDimension (R.dimen.dock_height)*0.9);
		
		// We disable the clipping of children
		this.setClipChildren(false);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		
		// appEntries becomes the same list object as the layout's dock page apps, not a copy.
		appEntries = MyApplication.getInstance ().layoutManager.getLayout ().dock.get (0).apps;

		
		// Create a new list for our icons.
		icons = new LinkedList<IconLayout>();

		for (int i = 0; i < appEntries.size(); i++) {
			// The icon is inflated with this view as parent for its layout params but is not
			// attached; addView below attaches it.
			IconLayout layout = (IconLayout) inflater.inflate(R.layout.applicationnew, this, false);
			layout.width = this.iconWidth;
			layout.height = this.iconHeight;
			layout.cellWidth = layout.cellHeight = Home.getPageLayout ().getCellSize ();
			layout.setIconFragment (this);


			layout.bindAppInfo(appEntries.get(i));
			
			this.addView(layout);
			icons.add(layout);
			layout.setOnLongClickListener(new IconLongClickListener(this));
			layout.setOnClickListener(new IconClickListener(null));

			// Listeners
			layout.setOnDragListener(new DragHighlightListener());
			layout.setOnTouchListener(new IconTouchListener());
		}
		// Each reload replaces this listener, and it returns true, so the dock consumes every
		// touch on its background. While dragging is off and the launcher's screen is locked, it
		// turns edit mode off on the launcher's icon fragment.
		setOnTouchListener(new View.OnTouchListener() {	
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (!canScroll () && MyApplication.getInstance ().launcher.screenLocked)
				{
					MyApplication.getInstance ().launcher.iconLayout.getIconFragment ().setEditMode(false);
				}
				
				return true;
			}
		});
		this.setTag(this);
		this.setOnDragListener(new DropReorderListener());
	}
	
	public void layoutIcons() {
		// Centres n icons within four slots: with a 270 px slot and 3 icons the offset is (1080 −
		// 810) / 2 = 135, giving x = 135, 405 and 675. More than four icons make the offset
		// negative.
		int leftOffset =
			(this.iconWidth * 4 - this.iconWidth * this.icons.size()) / 2;
			
		for(int i = 0; i < this.icons.size(); i++) {
            // y snaps to the top at once, while x animates over 225 ms from the icon's current
            // position.
            this.icons.get(i).setY(0);
            
            ObjectAnimator x = ObjectAnimator.ofFloat(
                    icons.get(i),
                    "x",
                    new float[] { (i * this.iconWidth + leftOffset) });
            
            AnimatorSet backAnimationSet = new AnimatorSet();
            backAnimationSet.play(x);
            backAnimationSet.setDuration(225);
            backAnimationSet.start();
		}
	}
	
	public void refreshIcons(IconLayout selectedIcon) {
		for (int i = 0; i < this.icons.size(); i++) {
			IconLayout icon = this.icons.get(i);

			icon.playIconAnimation();
			icon.positionDeleteButton();
			// Fresh IconTouchListener instances replace the ones set when the icons were created.
			icon.setOnTouchListener(new IconTouchListener());
		}
	}
	
	public void showIcons() {
		for (int i = 0; i < this.icons.size(); i++) {
			IconLayout icon = this.icons.get(i);
			
			icon.hideDeleteButton();
			icon.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void removeIcon(IconLayout sender) {		
		// A drag starts only in edit mode. The icon becomes the launcher's selected icon and is
		// passed as the drag's local state, with empty clip data.
		if (MyApplication.getInstance ().editMode){
			// Hide the delete button.
			sender.hideDeleteButton();
			
			ClipData data = ClipData.newPlainText("", "");
	
			// We renew the shadow
			View.DragShadowBuilder shadow = new View.DragShadowBuilder(sender);
			
			MyApplication.getInstance ().launcher.setSelectedIcon (sender);
				
			sender.startDrag(data, shadow, sender, 0);
		}
	}
	
	@Override
	public int indexOfIcon(IconLayout sender) {
		for (int i = 0; i < this.icons.size(); i++) {
			// Compares by reference; returns -1 when the icon is not in the dock.
			if (this.icons.get(i) == sender)
				return i;
		}
		return -1;
	}

	@Override
	public List<IconLayout> getApplications() {
		return this.icons;
	}

	@Override
	public int getFragmentIndex() {
		return -1;
	}

	@Override
	public int getFragmentWidth() {
		return getWidth();
	}

	@Override
	public int getFragmentHeight() {
		return getHeight();
	}

	public RelativeLayout getContainer() {
		return this;
	}

	@Override
	public void setCellSize(int width, int height) {
		this.layoutIcons();
	}

	@Override
	public void updateIcon(IconLayout sender, Boolean left,
			boolean enableAnimations) {
		// The icon is taken out of both the view tree and the list and detached from this fragment
		// before the remaining icons are recentred.
		this.removeView(sender);
		this.icons.remove(sender);
		sender.setIconFragment(null);			
		
		this.layoutIcons();
	}

	@Override
	public void addIcon(IconLayout sender, int position, Boolean left,
			boolean enableAnimations) {
		// position must lie between 0 and the current size, or the list throws
		// IndexOutOfBoundsException.
		this.icons.add(position, sender);
		
		// The offset uses the new count, but only this icon is placed here; the others keep their
		// x until layoutIcons runs. Example: adding at position 1 to make three icons of 270 px
		// gives x = 135 + 270 = 405.
		int leftOffset =
			(this.iconWidth * 4 - this.iconWidth * this.icons.size()) / 2;
	
		sender.setX(leftOffset + this.iconWidth * position);

		// In edit mode the incoming icon is resized to a dock slot before it is attached.
		if (MyApplication.getInstance ().editMode == true) {
			sender.width = this.iconWidth;
			sender.height = this.iconHeight;
			
			sender.setLayoutParams(new LayoutParams(sender.width, sender.height));
			sender.positionDeleteButton();
			sender.setIconFragment(this);
		}
		
		this.addView(sender);
		
		sender.setIconFragment(this);
	}

	@Override
	public void dropIcon(IconLayout sender) {
	}

	@Override
	public void setEditMode(boolean active) {
	}

	@Override
	public boolean isEditing() {
		// True while the dock holds fewer than four icons, four being the slot count reported by
		// getFragmentSize.
		return this.icons.size() < 4;
	}

	@Override
	public boolean isDragging() {
		return false;
	}

	@Override
	public IconLayout findIcon(ArrayList<IconLayout> candidates) {
		return null;
	}

	@Override
	public boolean isLabelHidden() {
		return false;
	}

	@Override
	public int getFragmentSize() {
		return 4;
	}

	@Override
	public boolean canDrop() {
		return true;
	}

	@Override
	public boolean canScroll() {
		return this.canDragIcons;
	}
	
	public void setCanDragIcons (boolean value)
	{
		this.canDragIcons = value; 
	}

	@Override
	public boolean isLocked() {
		return true;
	}

    public void removeAppIcon(LayoutApp app) {
        for (int i = 0; i < icons.size(); i++) {
        	// Matches on package name, and the break below means only the first match is handled.
        	if (!icons.get(i).appInfo.packageName.equals(app.packageName))
        		continue;
        	
			ObjectAnimator scaleX = ObjectAnimator.ofFloat(icons.get(i), "scaleX", 0f);
			ObjectAnimator scaleY = ObjectAnimator.ofFloat(icons.get(i), "scaleY", 0f);

			AnimatorSet as = new AnimatorSet();
			as.playTogether(scaleX, scaleY);
			as.setDuration(200);
			
			// the icon itself, as another removal may shift the list before this one ends
			final IconLayout icon = icons.get(i);
			
			as.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// updateIcon takes the icon out and recentres the rest; layoutIcons then runs
					// once more.
					updateIcon(icon, false, true);
					
					layoutIcons();
				}			
			});
			
			as.start();
			
			break;
        }
    }

}
