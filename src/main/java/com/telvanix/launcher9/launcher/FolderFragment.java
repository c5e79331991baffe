package com.telvanix.launcher9.launcher;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvanix.launcher9.MyApplication;
import com.telvanix.launcher9.R;
import com.telvanix.launcher9.layout.LayoutApp;
import com.telvanix.launcher9.layout.LayoutPage;
import com.telvanix.launcher9.launcher.drag.DragHighlightListener;
import com.telvanix.launcher9.launcher.drag.DropReorderListener;
import com.telvanix.launcher9.launcher.drag.EdgeScrollListener;
import com.telvanix.launcher9.launcher.drag.IconClickListener;
import com.telvanix.launcher9.launcher.drag.IconLongClickListener;
import com.telvanix.launcher9.launcher.drag.IconTouchListener;
import com.viewpagerindicator.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

public final class FolderFragment extends Fragment implements IconFragment
{	
	
	public static int instanceCount = 0;
	
	
	//member variables
	//list of applications for this folder
	public ArrayList<IconLayout> iconLayouts = new ArrayList<IconLayout>();
	/**
	 * Read only by loadIcons, so entries added after loading are not shown.
	 */
	public ArrayList<LayoutApp> appInfos = new ArrayList<LayoutApp>();
	
	//page index of this instance
	public int fragmentIndex;
	
	private boolean showLabels = true;
	
	//the master container (root view)
	public RelativeLayout container;	

	//context
	Context context;
	
	//package name of the app to be uninstalled
	private static String selectedPackage = null;
	
	//whether or not this folder is inside a folder icon within page
	public boolean folderMode = false;
	
	//layout inflater
	public LayoutInflater layoutInflater;
		
	public boolean pagerScrollable;
	
	//viewpager
	public CustomViewPager pager;
	
	//width and height of fragment
	public int fragmentWidth;
	public int fragmentHeight;
	
	//reference to main app
	private MyApplication app;
	
	//number of icons per row/column in the page
	private int fragmentSize;
	
	//variables to be set if this folder represents a folder icon within page
	public TextView titleView;
	public FolderNameEditText nameEditor;
	public boolean dragging;	
	
	//drop zones
	public View leftDropZone;
	public View rightDropZone;
		
	//whether or not new icons are registered for the context menu
	private boolean iconsInitialized;
	
	//whether or not the icons have been loaded
	public boolean loaded;
	
	//icon to add once the icons are loaded
	IconLayout pendingIcon = null;

	
	public boolean folderOpen = false;
	public FolderLayout openFolderPanel = null;
	public IconLayout openIcon = null;
	public boolean folderIndexChanged;
	
	public void addAppInfo(LayoutApp app){
		if(appInfos == null){
			appInfos = new ArrayList<LayoutApp>();
		}
		
		appInfos.add(app);		
	}
	
	public void addApplication(LayoutApp appInfo){
		// A page that has not loaded yet shows it when it loads.
		if(!loaded){
			addAppInfo(appInfo);
			return;
		}
		// Must run first: fragmentSize is 0 until set here, and addIcon divides by it.
		updateLayoutSizes();
		
		IconLayout layout = createIconLayout(appInfo);
		// -1 appends the icon at the end of the grid.
		addIcon(layout, -1, false, true);
		positionIcon(layout);
		layout.setOnTouchListener(new IconTouchListener());
		reindexIcons();
		
		//match the edit mode state of the other icons
		if(app.editMode){
			layout.hideDeleteButton();
			layout.positionDeleteButton();
			layout.playIconAnimation();
		}
	}
	
	/**
	 * With no folderInfo, removes the first icon of this fragment with the app's package name
	 * after a shrink; otherwise finds the folder icon by folderInfo's package name and hands the
	 * removal to that folder's fragment for app.pageIndex.
	 */
	public void removeAppInfo(LayoutApp app, LayoutApp folderInfo){
		if(folderInfo == null){
			for(int i = 0;i < iconLayouts.size(); i++){			
				if(iconLayouts.get(i).appInfo.packageName.equals(app.packageName)){
					// The icon is looked up by this index again when the animation ends, 200 ms
					// later.
					final int index = i;
			
					ObjectAnimator iconSX = ObjectAnimator.ofFloat(iconLayouts.get(i), "scaleX", 0f);
					ObjectAnimator iconSY = ObjectAnimator.ofFloat(iconLayouts.get(i), "scaleY", 0f);
					
					AnimatorSet set = new AnimatorSet();
					set.playTogether(iconSX, iconSY);
					set.setDuration(200);
					set.addListener(new Animator.AnimatorListener(){

						@Override
						public void onAnimationStart(Animator animation) {									
						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {											
							updateIcon(iconLayouts.get(index), false, true);
											
							if(iconLayouts.size() > 0){
								setCellSize(index-1, iconLayouts.size()-1);
							}else if(folderMode){
								//an emptied folder page: a folder left empty closes if open, and its icon goes
								((FolderLayout) pager.getParent()).checkEmptyFolder();
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {																							
						}															
					});
					set.start();
					
					break;
				}
			}	
		}else{
			for(int i = 0;i < iconLayouts.size(); i++){
				if(iconLayouts.get(i).appInfo.packageName.equals(folderInfo.packageName)){
					// A folder icon holds its FolderLayout as the first child of icon_container.
					FolderLayout layout = (FolderLayout) ((ViewGroup) iconLayouts.get(i).findViewById(R.id.icon_container)).getChildAt(0);
					
					FolderFragment frag = layout.adapter.pages.get(app.pageIndex);
					frag.removeAppInfo(app, null);
					break;
				}
			}
		}
	}

	/**
	 * <p>Updates the backend and visuals related to the removal of an application from the view.
	 * Elements removed are: (the application from) the container and { views, list entries, layout, application information}.</p>
	 * <p>Note: this does not actually resize the remaining icons. This method should be used after the appropriate resizing operations are complete</p>
	 * @param layout - the IconLayout in question
	 * @param reindex - whether or not to recalculate the application order within this workspace
	 * @param detach - whether or not the icon's view should be removed from the container
	 */
	@Override
	public void updateIcon(IconLayout layout, Boolean reindex, boolean detach){
		// The icon leaves the grid order even when detach is false; its view then stays in the
		// container.
		iconLayouts.remove(layout);			
		
		if(detach){
			container.removeView(layout);		
			layout.setIconFragment(null);
			layout.setOnDragListener(null);
		}
		
		if(reindex){
			reindexIcons();		
		}			
	}
	
	 /**
	 * <p>Adds this application to this workspace and updates the front-end view</p>
	 * @param layout - the <b>IconLayout</b> in question
	 * @param destinationIndex - the location within the target space
	 * @param reindex - whether or not to recalculate the application order within this workspace
	 * @param attach - whether or not to add the icon's view to this fragment's container
	 */
	@Override
	public void addIcon(IconLayout layout, int destinationIndex, Boolean reindex, boolean attach){	
		if(MyApplication.getInstance().editMode){
			layout.positionDeleteButton();
			layout.setOnDragListener(new DragHighlightListener());
		}
		
		if(destinationIndex >= 0){
			// An index past the end appends; with 5 icons, index 9 becomes 5.
			if(destinationIndex > iconLayouts.size()){
				destinationIndex = iconLayouts.size();	
			}
			//add to container at given index
			iconLayouts.add(destinationIndex, layout);
			
			//update the position of the application
			layout.appInfo.positionInPage = destinationIndex;
		}else{				
			//add to container regardless of index
			iconLayouts.add(layout);
			
			//update the position of the application
			layout.appInfo.positionInPage = iconLayouts.size()-1;
		}					
			
		//show the icon added to the page
		if(attach){
			//only needs to be bound on an actual add (vs a simple position update, etc)
			// The fragment is set first: during a drag, adding the view hands it the drag's start,
			// and its listener asks for the fragment.
			layout.setIconFragment(this);
			container.addView(layout);
			layout.setSize(Home.getPageLayout().getCellWidth(), Home.getPageLayout().getCellHeight());
			layout.fragment = getView();
		}

		//update information related to its position and its association with this fragment
		layout.appInfo.pageIndex = fragmentIndex;
		// With fragmentSize 4, position 6 gives row 1, column 2.
		layout.row = layout.appInfo.positionInPage / fragmentSize;
		layout.column = layout.appInfo.positionInPage % fragmentSize;
		positionIcon(layout);

		//update all icons to the target page
		if(reindex){
			reindexIcons();
		}
	}
	
	/**
	 * <p>Lifecycle event.</p>
	 * <p>android:onAttach - store the application context</p>
	 * @param activity - the main activity possessing this fragment
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		context = activity.getApplicationContext();
	}
		
	/**
	 * <p>Lifecycle Event.<p>
	 * <p>var loaded - set to false so that icons can be loaded</p>
	 * @param savedInstanceState - a Bundle possessing the saved instance state, if any
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);				
				
		pagerScrollable = false;
		loaded = false;
		dragging = false;
		app = ((MyApplication) getActivity().getApplication());
		
		folderIndexChanged = false;
	}

	/**
	 * <p>Creates the root wrapper view of each fragment.</p> 
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState){		
		//container for page
		pager = (CustomViewPager) container;
		
		//root view as simple wrapper for fragment
		RelativeLayout wrapper = new RelativeLayout(container.getContext());
		
		//container for icons
		this.container = new RelativeLayout(container.getContext());

		//ready fragment and children for resizing
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		// Children are not clipped, so zoomed folders and icons slid past the edge still draw.
		pager.setClipChildren(false);
		wrapper.setLayoutParams(params);
		
		this.container.setLayoutParams(params);
		this.container.setClipChildren(false);
		
		layoutInflater = inflater;

		//add drop zones onto the page (zones that feed into drag reorder algorithm to simulate drag scrolling)
		addDropZones();
		
		//attach appropriate drag listeners to container
		this.container.setOnDragListener(new DropReorderListener());

		//capture when entire root view is drawn so that icons can be loaded appropriately
		this.container.setTag(this);
		ViewTreeObserver vto = this.container.getViewTreeObserver();
		if (vto.isAlive()) {
			// Loading waits for the first layout pass so sizes are known; the listener is removed
			// on its first call, and loadIconsOnce guards against loading twice.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				// The warning is for removeGlobalOnLayoutListener below.
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					Handler iconHandler = new Handler();

					final Runnable loadIcons = new Runnable(){
						@Override
						public void run() {
							loadIconsOnce();
						} 
					};		
					
					// The visible page and folders load at once; other pages wait 500 ms so the
					// visible page's icons come first.
					if(Home.pager.getCurrentItem() == fragmentIndex && folderMode == false){
						//only immediately load if it's the current page
						loadIconsOnce();
					}else if(folderMode){
						//always load if it's folder mode
						loadIconsOnce();
					}else{
						//if none of the above, load with some delay
						iconHandler.postDelayed(loadIcons, 500);
					}
					
					FolderFragment.this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}

			});
		}
		
		//creating the folder label view (shown on opening folder)
		titleView = new TextView(container.getContext());
		
		//creating the editable label view (shown in edit view)
		nameEditor = new FolderNameEditText(container.getContext());

		//settings that apply to both the static and editable views
		titleView.setText("thisisfolder" + this.fragmentIndex);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
		nameEditor.setText("thisisfolder" + this.fragmentIndex);
		nameEditor.setTextColor(Color.WHITE);
		nameEditor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);

		//setting the specific positions of the labels
		RelativeLayout.LayoutParams wrapperParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		wrapperParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		nameEditor.setGravity(Gravity.CENTER_HORIZONTAL);
		titleView.setGravity(Gravity.CENTER_HORIZONTAL);
		// The top margin is 10 pixels, not density-independent units.
		wrapperParams.setMargins(0, 10, 0, 0);
		titleView.setLayoutParams(wrapperParams);
		// Both labels share one params object.
		nameEditor.setLayoutParams(wrapperParams);
		
		//injecting appropriate informations to the editor
		nameEditor.setSelectAllOnFocus(true);
	    // Folder names are cut to 11 characters.
	    nameEditor.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
	    nameEditor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
	    nameEditor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	    	@Override
	    	public boolean onEditorAction(TextView view, int actionId,
	    			KeyEvent event) {
	    		//make the editor lose focus on 'enter'
				view.setFocusable(false);				

				view.setFocusableInTouchMode(false);

				view.setFocusable(true);
				
				view.setFocusableInTouchMode(true);
				
	    		return false;
	    	}		       
	    });

		nameEditor.setSingleLine(true);
		// The override below returns false without reading the event, so a null argument is
		// harmless here.
		nameEditor.onDragEvent(null);
			
 	 	return this.container;		
	}
	
	/**
	 * Reindexing and edit-state refresh run only when Home.packageChanged is set.
	 */
	public void loadIconsOnce(){
		if(!loaded){
			loadIcons();
			
			//update icon appearance if the package has changed
			if(Home.packageChanged){
				//icons must adapt to edit mode status if being deferred
				reindexIcons();
				updateIconEditState();
			}
			
			loaded = true;
		}		
	}
	
	/**
   * <p>Lifecycle event.</p>
   * <p>android:onViewCreated - called immediately after onCreateView has returned</p>
	 * @param view = the View returned by onCreateView()
	 * @param savedInstanceState - a Bundle possessing the saved instance state, if any
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {	
	}

	public void loadIcons() {
		if(!loaded){
			updateLayoutSizes();
					
			for(int i = 0; i < appInfos.size(); i++){
				LayoutApp app = appInfos.get(i);							
				IconLoadTask task = new IconLoadTask(context);
				// The serial executor runs the tasks one at a time in submit order, so icons are
				// created and numbered in appInfos order.
				task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, app);
			}
		
			//do any deferred drop ops
			if(pendingIcon != null){
				addIcon(pendingIcon, 0, false, true);
				pendingIcon = null;			
			}
			
			loaded = true;
		}		
	}
	
	private class IconLoadTask extends AsyncTask<LayoutApp, Void, IconLayout>{
		public IconLoadTask(Context context){}
		
		@Override
		protected IconLayout doInBackground(LayoutApp... params) {
			return createIcon(params);
		}

		protected IconLayout createIcon(LayoutApp[] params) {
			LayoutApp app = params[0];
			IconLayout layout = createIconLayout(app);
		
			//set properties and connect callbacks		
			layout.setIconFragment(FolderFragment.this);
		
			layout.setSize(Home.getPageLayout().getCellWidth(), Home.getPageLayout().getCellHeight());
	
			layout.appInfo.pageIndex = fragmentIndex;
			
			return layout;
		}
		
		@Override
		protected void onPostExecute(IconLayout layout) {
			bindIcon(layout);
		}
			
		protected void bindIcon(IconLayout layout) {
			super.onPostExecute(layout);
		
			//add to local list of applications in fragment, on the UI thread that also edits it
			iconLayouts.add(layout);
			
			layout.appInfo.positionInPage = iconLayouts.size()-1;
			layout.row = layout.appInfo.positionInPage / fragmentSize;
			layout.column = layout.appInfo.positionInPage % fragmentSize;
			
			container.addView(layout);	
			
			try{
				// Only "dynamicad" icons get the mask; its size is the smallest of the icon
				// dimension and the cell's width and height, so 144 with a 160 by 180 cell gives
				// 144.
				if(layout.appInfo.intentUri.equals("dynamicad")){			
					int width = layout.width;
					int height = layout.height;
					int REQUIRED_SIZE = (int) Math.min(getResources().getDimension(R.dimen.launcher_app_icon_width), Math.min(width, height));
					Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.icon_mask);
					Bitmap m;
					// A mask already at that size is used as is; otherwise a scaled copy is made
					// and the original recycled.
					if(REQUIRED_SIZE != mask.getWidth() || REQUIRED_SIZE != mask.getHeight()){
						m = Bitmap.createScaledBitmap(mask, REQUIRED_SIZE, REQUIRED_SIZE, true);
						mask.recycle();
					}else{
						m = mask;
					}
				
					TextView view = (TextView) layout.findViewById(R.id.label);
					view.setText("loading...");
					ViewGroup container = (ViewGroup) layout.findViewById(R.id.icon_container);			
					AppIconView ad = (AppIconView) container.getChildAt(0);
					ad.loadAd(context, REQUIRED_SIZE, REQUIRED_SIZE, m);			
				}
			}catch(Exception ex){
				
			}	        
			positionIcon(layout);
		  
			layout.setOnTouchListener(new IconTouchListener());
		
			if(MyApplication.getInstance().editMode){
				layout.playIconAnimation();
				layout.positionDeleteButton();
			}
		}
	}	
		
	/**
	 * A folder is a 3 by 3 grid sized from cells; a page is the full page minus padding on both
	 * sides, so 1080 wide with padding 20 gives 1040.
	 */
	public void updateLayoutSizes(){
		int padding = Home.getPageLayout().getPadding(false);

		fragmentSize = folderMode ? 3 : 4;
			
		fragmentWidth = folderMode ? Home.getPageLayout().getCellWidth() * getFragmentSize() : Home.getPageLayout().getPageWidth() - (padding * 2);
			
		fragmentHeight = folderMode ? Home.getPageLayout().getCellHeight() * getFragmentSize() : Home.getPageLayout().getPageHeight() - (padding * 2);		
	}

	/**
	 * <p>Creates and binds a gridded layout icon from the given application information.</p>
	 * @param app - a LayoutApp instance containing the icon information to create and bind
	 * @return the new, bound IconLayout
	 */
	public IconLayout createIconLayout(LayoutApp app) {
		if(app.type == LayoutApp.TYPE_FOLDER){
			// folderCount also supplies the id and default title in findIcon.
			this.app.launcher.folderCount++;
		}
		
		// The pager gives the layout params, but the icon is not attached to it.
		IconLayout icon = (IconLayout) layoutInflater.inflate(R.layout.applicationnew,
				pager, false);		
	
		icon.setSize(Home.getPageLayout().getCellWidth(), Home.getPageLayout().getCellHeight());
		
		icon.setIconFragment(this);
		icon.fragment = getView();
		icon.bindAppInfo(app);
		
		icon.setOnLongClickListener(new IconLongClickListener(this));
		icon.setOnClickListener(new IconClickListener(this));
		icon.setOnDragListener(new DragHighlightListener());
		
		if(iconsInitialized){
			registerForContextMenu(icon);
		}
		
		return icon;
	}

	@Override
	public boolean isLabelHidden(){
		return this.folderMode;
	}
	
	@Override
	public void setEditMode(boolean firstClick) {
		if(folderOpen && openFolderPanel != null){
			folderOpen = false;
			
			MyApplication.getInstance().launcher.screenLocked = false;

		    int openIndex = iconLayouts.indexOf(openIcon);	
		    // Same offset as in dropIcon, so the row hidden on opening is shown again here.
		    int aboveIndex = openIndex - 4;
	    	if(aboveIndex >= 0){
	    		iconLayouts.get(aboveIndex).setVisibility(View.VISIBLE);
	    	}
	    	
		    //default
		    float x = 0f;
		    float y = 0f;
		    
		    ObjectAnimator fragX = ObjectAnimator.ofFloat(container, "x", x);
		    ObjectAnimator fragY = ObjectAnimator.ofFloat(container, "y", y);
		    ObjectAnimator fragSX = ObjectAnimator.ofFloat(container, "scaleX", 1);
		    ObjectAnimator fragSY = ObjectAnimator.ofFloat(container, "scaleY", 1);

		    AnimatorSet set = new AnimatorSet();
		    set.playTogether(fragX, fragY, fragSX, fragSY);
		    set.setDuration(325);
			
			final boolean editMode = firstClick;
			set.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationStart(Animator animation) {									
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					openFolderPanel.setDefaultCornerRadius();
					openFolderPanel.pager.setCurrentItem(0, true);
					
					if(editMode){
						removeIconWithAnimation(openIcon);
					}else{
						openIcon.innerWrapper.setVisibility(View.VISIBLE);
						openFolderPanel = null;
					}
					Home.bigFolderContainer.removeAllViews();
				}

				@Override
				public void onAnimationCancel(Animator animation) {																							
				}															
			});	

			//retrieve the folder icon's label
			View innerWrapper = (View) openFolderPanel.getParent().getParent();
			
			TextView label = (TextView) innerWrapper.findViewById(R.id.label);
			// An empty editor keeps the folder's previous title.
			if(nameEditor.getText().length() > 0){
				//make sure the autocomplete text has been cleared and committed
				nameEditor.clearComposingText();
			 
				label.setText(nameEditor.getText());
				//bring in the value of the editor
				openIcon.appInfo.title = label.getText().toString();
			}
			
			label.setVisibility(View.VISIBLE);	

			openFolderPanel.pager.pagingEnabled = false;
			openFolderPanel.indicator.setVisibility(View.VISIBLE);
			openFolderPanel.setLabelsVisible(false);
	
			if(app.editMode){			
				openFolderPanel.exitEditMode();
				app.launcher.setEditFolder(null, true);
			}

			app.launcher.onFolderClosed();
			Home.bigFolderContainer.removeAllViews();
			
			set.start();		
		}	
	}

	@Override
	public void dropIcon(IconLayout icon) {
		if(!folderOpen){
			//cache open folder
			folderOpen = true;

			float scaleX, scaleY, fragX, fragY;
			
		    // With width 1040 and fragmentSize 4, each cell is 260.
		    int iconWidth = this.fragmentWidth / this.fragmentSize;
		    
		    int openIndex = iconLayouts.indexOf(icon);	
		    // One grid row above the opened icon on a 4-column page is hidden while the folder is
		    // open; setEditMode shows it again with the same offset. An icon not in the list gives
		    // -5 and is skipped.
		    int aboveIndex = openIndex - 4;
	    	if(aboveIndex >= 0){
	    		iconLayouts.get(aboveIndex).setVisibility(View.GONE);
	    	}
	    	
		    MyApplication.getInstance().launcher.screenLocked = true;
		    MyApplication.getInstance().launcher.iconLayout = icon;
		    
			//grab the reference to the icon's label
		    TextView label = (TextView) icon.findViewById(R.id.label);
		    
			FolderLayout container = (FolderLayout) ((ViewGroup) icon.findViewById(R.id.icon_container)).getChildAt(0);
		 
			openFolderPanel = container;
			openIcon = icon;

			MyApplication.getInstance().launcher.openFolder = openFolderPanel;
			
			// Hides the label of the first icon on the folder's first page.
			IconLayout it = openFolderPanel.adapter.pages.get(0).getApplications().get(0);			
			TextView p = (TextView) it.findViewById(R.id.label);
			p.setVisibility(View.GONE);

			int width = iconWidth;
		    
			// Zooms the page by the inverse of the folder's own scale, so the folder's content
			// shows at full size; a folder scaled to 0.25 gives a factor of 4.
			scaleX = 1 / container.getScaleX(); //per grid icon
			scaleY = 1 / container.getScaleY(); //per grid icon
			
			float sY = 1; 
			
			float x = icon.getX() + (width/2);
			// Aims above the folder icon by the label's measured height, the editor's text size
			// plus its vertical padding, and a further 30 px scaled down by the zoom, so the
			// enlarged title has room above the folder.
			float y = icon.getY() + (sY * ((icon.height - icon.cellHeight) - label.getMeasuredHeight()) - (int) (nameEditor.getTextSize() + nameEditor.getPaddingTop() + nameEditor.getPaddingBottom() + 30) / scaleY);
		 
			// With the pivot at 0,0, a point at x is drawn at containerX + x*scale, so this value
			// brings the folder icon's centre to the horizontal middle of the container.
			fragX = -(x*scaleX) + this.container.getWidth()/2;
			fragY = -(y*scaleY);
		 
		    // The pivot must be 0,0 before animating, because the fragX and fragY formulas assume
		    // scaling from the top-left corner.
		    this.container.setPivotX(0f);
		    this.container.setPivotY(0f);
		    ObjectAnimator fragXAnim = ObjectAnimator.ofFloat(this.container, "x", fragX);
		    ObjectAnimator fragYAnim = ObjectAnimator.ofFloat(this.container, "y", fragY);
		    ObjectAnimator fragSXAnim = ObjectAnimator.ofFloat(this.container, "scaleX", scaleX);
		    ObjectAnimator fragSYAnim = ObjectAnimator.ofFloat(this.container, "scaleY", scaleY);
			
		    AnimatorSet set = new AnimatorSet();
		    set.playTogether(fragXAnim, fragYAnim, fragSXAnim, fragSYAnim);
		    set.setDuration(325);
		    
			set.addListener(new Animator.AnimatorListener(){

				@Override
				public void onAnimationStart(Animator animation) {									
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
					
				}

				@Override
				public void onAnimationEnd(Animator animation) {
			
					//animate the label in
					if(Home.bigFolderContainer.getChildCount() <= 0){
						View title = null;
						if(!app.editMode){
							Home.bigFolderContainer.addView(titleView);
							title = titleView;
						}else{
							Home.bigFolderContainer.addView(nameEditor);
							title = nameEditor;
						}
						
						ObjectAnimator iconSXLabel = ObjectAnimator.ofFloat(title, "alpha", 0f, 1f);
						
						// The enclosing set's setDuration applies to every child, so the fade runs
						// for 625 ms.
						iconSXLabel.setDuration(2000);

						AnimatorSet set2 = new AnimatorSet();
						set2.play(iconSXLabel);
						set2.setDuration(625);
						set2.start();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {																							
				}															
			});	
		    
			this.openFolderPanel.setPressedCornerRadius();
	
			// The folder icon's own label stays hidden while open; setEditMode shows it again.
			label.setVisibility(View.INVISIBLE);
	
			this.openFolderPanel.pager.pagingEnabled = true;		
		 
			set.start();
			
			titleView.setText(icon.appInfo.title);
			nameEditor.setText(icon.appInfo.title);
			openFolderPanel.setLabelsVisible(true);

			if(app.editMode){
				app.launcher.showFolderEditControls(true);
				openFolderPanel.enterEditMode(icon);
			}
			
			app.launcher.onFolderOpened();
		}		
	}
	
	public class FolderNameEditText extends EditText{
		public FolderNameEditText(Context context){
			super(context);
		}
		
		@Override
		public boolean onDragEvent(DragEvent e){
			//ignore drag events
			return false;
		}
	}

	/**
	 * Clears the launcher's open folder at once; the list and container change only after the
	 * shrink ends.
	 */
	public void removeIconWithAnimation(final IconLayout icon) {
		MyApplication.getInstance().launcher.openFolder = null;
		
		ObjectAnimator iconSX = ObjectAnimator.ofFloat(icon, "scaleX", 0f);
		ObjectAnimator iconSY = ObjectAnimator.ofFloat(icon, "scaleY", 0f);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(iconSX, iconSY);
		set.setDuration(225);
		final FolderFragment fragment = this;
		set.addListener(new Animator.AnimatorListener(){
			@Override
			public void onAnimationStart(Animator animation) {									
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {									
				int index = iconLayouts.indexOf(icon);
				
				iconLayouts.remove(icon);
				container.removeView(icon);				
				
				icon.setIconFragment(null);
				icon.setOnDragListener(null);
				
				// Slides the icon now at the removed index, and every later icon, one slot
				// forward.
				fragment.setCellSize(iconLayouts.size(), index);					
			}

			@Override
			public void onAnimationCancel(Animator animation) {															
			}															
		});
		set.start();
	}

	/**
	 * Only icons whose position changed are moved and made visible again.
	 */
	public void reindexIcons() {
		int index = 0;
		
		for(int i = 0;i < iconLayouts.size(); i++){
			final IconLayout layout = iconLayouts.get(i);
			
			//reindex currently listed icons
			if(layout.appInfo.positionInPage != index){
				layout.appInfo.positionInPage = index;
				layout.row = layout.appInfo.positionInPage / fragmentSize;
				layout.column = layout.appInfo.positionInPage % fragmentSize;
				layout.setVisibility(View.VISIBLE);
				//reposition
				positionIcon(layout);
			}
			
			index++;
		}
	}
	
	/**
	 * <p>Reindexes the icon at targetIndex and adds an animation that moves it, and the following icons up to refIndex, to their new locations.</p>
	 */
	@Override
	public void setCellSize(int refIndex, int targetIndex){
		int i = targetIndex;
		
		if(i <= iconLayouts.size()-1){
			IconLayout currentIcon = iconLayouts.get(i);

			//update the icon's desired position
			currentIcon.appInfo.positionInPage = i;
			currentIcon.row = currentIcon.appInfo.positionInPage / fragmentSize;
			currentIcon.column = currentIcon.appInfo.positionInPage % fragmentSize;

			//perform the forward resize request
			if(i < refIndex){
				//slide forward
				slideIconForward(currentIcon, currentIcon.row, currentIcon.column, refIndex, i);
			}else{
				//slide backward
				slideIconBackward(currentIcon, currentIcon.row, currentIcon.column, i, refIndex);
			}
		}
	}

	/**
	 * <p>Resizes the grid to fill the hole created by the deleted icon by moving icons upward until the original insertion point with an animation.</p>
	 * @param icon - the icon to move
	 * @param row - the row to go to
	 * @param column - the column to go to
	 * @param previousIndex - the index that the icon was last inserted into (limit of reordering)
	 * @param targetIndex - the current index of the icon being moved
	 */
	private void slideIconForward(View icon, final int row, final int column, final int previousIndex, final int targetIndex){
		IconLayout layout = (IconLayout)icon;
		
		int margin = Home.getPageLayout().getPadding(false);
		int targetX = column * layout.width + margin;
		int targetY = row * layout.height + margin;
		
		ObjectAnimator iconX = ObjectAnimator.ofFloat(icon, "x", targetX);
		ObjectAnimator iconY = ObjectAnimator.ofFloat(icon, "y", targetY);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(iconX, iconY);
		set.setDuration(125);

		Handler waiter = new Handler();
		
		//generate a new anonymous runnable that will call this method again for the next icon
		final Runnable task = new Runnable(){
			@Override
			public void run() {
				// The next icon's position is read and set when the task runs, not when it was
				// posted.
				IconLayout nextIcon = iconLayouts.get(targetIndex+1);
				nextIcon.appInfo.positionInPage = targetIndex+1;
				nextIcon.row = nextIcon.appInfo.positionInPage / fragmentSize;
				nextIcon.column = nextIcon.appInfo.positionInPage % fragmentSize;
				
				slideIconForward(nextIcon, nextIcon.row, nextIcon.column, previousIndex, targetIndex + 1);
			}			
		};

		if(targetIndex + 1 < iconLayouts.size()){
			// The chain continues only while the next index is below previousIndex - 1, waiting 10
			// ms inside a row and 70 ms at a row change; from 3 with previousIndex 8 it moves
			// icons 3 to 7.
			if(targetIndex < previousIndex-1 && iconLayouts.get(targetIndex + 1).row== iconLayouts.get(targetIndex).row){
				//waits 10ms per position to trigger the next icon's move - feels more like a flow than a jump
				waiter.postDelayed(task, 10);	
			}else if(targetIndex < previousIndex-1){
				//delay between rows
				waiter.postDelayed(task, 70);
			}
		}

		set.start();
	}
	
	@Override
	public void removeIcon(IconLayout icon) {
		if(app.editMode){
			//when the folder is not open, drag the enclosing folder icon instead
			if(isLabelHidden() && !canDrop()){
				// When the folder is not open for dropping, climbs from the folder's pager to the
				// enclosing folder icon, so the whole folder is dragged instead of the child.
				icon = (IconLayout) ((FolderFragment)icon.getIconFragment()).pager.getParent().getParent().getParent().getParent();
			}
					
			icon.hideDeleteButton();
			// The clip data is empty; the dragged icon travels as the drag's local state.
			ClipData data = ClipData.newPlainText("", "");
			View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(icon);
			MyApplication.getInstance().launcher.setSelectedIcon(icon);

			//start the drag and draw start the icon as hidden
			icon.startDrag(
					data, //data to be dragged
					shadowBuilder, //drag shadow builder
					icon, //local data about the drag and drop operation
					0   //no needed flags
					);
			
			// Hidden only after startDrag, so the drag shadow is built from the still visible
			// icon.
			icon.getInnerWrapper().setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * <p>Slides an icon into its updated position</p>
	 * @param icon - the icon to move
	 * @param row - the row to go to
	 * @param column - the column to go to
	 * @param previousIndex - the current index of the icon being moved
	 * @param targetIndex - the index at which the backward movement stops
	 */
	private void slideIconBackward(View icon, final int row, final int column, final int previousIndex, final int targetIndex){
		IconLayout layout = (IconLayout)icon;
		
		int margin = Home.getPageLayout().getPadding(false);
		int targetX = column * layout.width + margin;
		int targetY = row * layout.height + margin;
		
		// Rows past the fourth are sent off the right edge, 30 px beyond the fragment width and
		// one row higher; with height 1040 and size 4, row 4 lands at y = 780 + margin.
		if(row > 3){
			targetX = fragmentWidth + 30;
			targetY = ((row - 1) * fragmentHeight)/fragmentSize + margin;
		}
		
		ObjectAnimator iconX = ObjectAnimator.ofFloat(icon, "x", targetX);
		ObjectAnimator iconY = ObjectAnimator.ofFloat(icon, "y", targetY);
		
		AnimatorSet set = new AnimatorSet();
		set.playTogether(iconX, iconY);
		set.setDuration(125);
		
		final Runnable task;
		
		Handler waiter = new Handler();
		
		//generate a new anonymous runnable that will call this method again for the previous icon
		task = new Runnable(){
			public void run() {
				IconLayout nextIcon = iconLayouts.get(previousIndex-1);
				nextIcon.appInfo.positionInPage = previousIndex-1;
				nextIcon.row = nextIcon.appInfo.positionInPage / fragmentSize;
				nextIcon.column = nextIcon.appInfo.positionInPage % fragmentSize;
				
				slideIconBackward(nextIcon, nextIcon.row, nextIcon.column, previousIndex - 1, targetIndex);
			}			
		};
		
		// Walks down one index at a time and stops at targetIndex + 1, with the same 10 ms and 70
		// ms pacing as the forward slide.
		if(previousIndex - 1 > targetIndex){
			if(iconLayouts.get(previousIndex - 1).row== iconLayouts.get(previousIndex).row){
				//waits 10ms per position to trigger the next icon's move - feels more like a flow than a jump
				waiter.postDelayed(task, 10);
			}else if(previousIndex - 1 > targetIndex){
				//delay between rows
				waiter.postDelayed(task, 70);
			}				
		}
			
		set.start();
	}

	@Override
	public int indexOfIcon(IconLayout icon) {
		for(int i = 0;i < iconLayouts.size(); i++){
			//grab reference to the icon based on currently-listed position
			IconLayout iconLayout = iconLayouts.get(i);

			//match the icon by reference
			if(iconLayout == icon){	
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * <p>Moves the visuals of the icon to their correct spot on the page.</p>
	 * @param icon - the icon to move
	 */
	public void positionIcon(IconLayout icon){
		int margin = Home.getPageLayout().getPadding(false);

		// With margin 20, column 2 and width 260, x is 540.
		int targetX = margin + (icon.column * icon.width);
		int targetY = margin + (icon.row * icon.height);
		
		icon.setX(targetX);
		icon.setY(targetY);
	}

	/**
	 * Needs the container and context, so it runs only after onAttach and after the container
	 * exists in onCreateView.
	 */
	public void addDropZones(){
		//toss the drop zones on either side of the page	
		RelativeLayout.LayoutParams zoneParams = new RelativeLayout.LayoutParams(Home.getPageLayout().getDropZoneWidth(this.folderMode),
	    		RelativeLayout.LayoutParams.MATCH_PARENT);
		
    		
		//create dropzone on the left
		leftDropZone = new View(this.context);
    		
		//set it's size and add it to the view
		leftDropZone.setLayoutParams(zoneParams);
		this.container.addView(leftDropZone);
		EdgeScrollListener leftScrollListener = new EdgeScrollListener();
		leftScrollListener.setOwner(this);
		//insert its listener so we know when it's being dragged ontop of/out of
		leftDropZone.setOnDragListener(leftScrollListener);
    
		//create dropzone on the right
		zoneParams = new RelativeLayout.LayoutParams(Home.getPageLayout().getDropZoneWidth(this.folderMode),
    		RelativeLayout.LayoutParams.MATCH_PARENT);    	
		rightDropZone = new View(this.context);
		zoneParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightDropZone.setLayoutParams(zoneParams);
		this.container.addView(rightDropZone);

		//reuse the same listener for the right drop zone
    	rightDropZone.setOnDragListener(leftScrollListener);
	}

	public void refreshIcons(){
		for(int i = 0;i < iconLayouts.size(); i++){
			iconLayouts.get(i).hideDeleteButton();
		}
	}

	/**
	 * <p>Applies the edit mode appearance to all icons within the fragment when edit mode is on.</p>
	 */
	public void updateIconEditState() {
		for(int i = 0;i < iconLayouts.size(); i++){
			IconLayout layout = iconLayouts.get(i);

			if(app.editMode){
				layout.playIconAnimation();
				layout.positionDeleteButton();
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		menu.setHeaderTitle("Application");
		menu.add(0, v.getId(), 0, "Uninstall");
		
		// The selection is static, so all instances share it; no match leaves it null and no
		// uninstall starts.
		for(int i = 0;i < iconLayouts.size(); i++){
			if(iconLayouts.get(i).getPackageName().equals((String) v.getTag(R.string.view_package))){
				selectedPackage = iconLayouts.get(i).getPackageName();
				return;
			}
		}
		
		selectedPackage = null;
	}
	
	/**
	 * Starts the system uninstall screen for the selected package, if any, and always reports the
	 * item as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item){
		//run if the package were successfully selected
		if(selectedPackage != null){
			//create the intent necessary to uninstall the package
			Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", selectedPackage, null));
			
			//execute the uninstall
			startActivity(intent);
		}
		return true;		
	}

	@Override
	public List<IconLayout> getApplications() {
		return iconLayouts;
	}

	@Override
	public int getFragmentIndex() {
		return fragmentIndex;
	}

	@Override
	public int getFragmentWidth() {
		return fragmentWidth;
	}

	@Override
	public int getFragmentHeight() {
		return fragmentHeight;
	}

	@Override
	public boolean isEditing() {
		return true;
	}

	@Override
	public boolean isDragging() {
		return folderMode == false;
	}

	/**
	 * Returns the first folder among the targets; otherwise builds a new folder from all of them.
	 * Without a folder the list needs at least two icons, as the first and second are read.
	 */
	@Override
	public IconLayout findIcon(ArrayList<IconLayout> targetIcons) {
		//return a reference folder if available
		for(IconLayout icon : targetIcons){
			if(icon.isFolder()){
				return icon;
			}
		}
		
		//create a default folder layout...
		LayoutPage page = new LayoutPage();
		LayoutApp fInfo = new LayoutApp();
		
		fInfo.type = LayoutApp.TYPE_FOLDER;
		fInfo.id = this.app.launcher.folderCount;
		fInfo.title = "Folder " + this.app.launcher.folderCount;
		fInfo.pageIndex = this.fragmentIndex;
		fInfo.children.add(page);
		fInfo.intentUri = "none";
		fInfo.className = "none";
		fInfo.icon = "none";
		fInfo.positionInPage = targetIcons.get(0).appInfo.positionInPage;
		//make the package name unique
		fInfo.packageName = fInfo.title + Math.random();
		
		int iconIndex = 0;
		
		//position of the second icon, from which the remaining icons are shifted
		int newIconIndex = targetIcons.get(1).appInfo.positionInPage;
		
		//transfer all icons to the folder
		for(final IconLayout query : targetIcons){	
			//set the apps' required values
			LayoutApp app = query.appInfo;
			// Children are numbered 0, 1, 2 in target order on the folder's first page.
			app.positionInPage = iconIndex++;
			app.pageIndex = 0;
			
			page.apps.add(query.appInfo);

			//detach and remove the icon			
			if(query.getIconFragment().isLabelHidden()){
				//reindex all remaining icons, if any
				query.getIconFragment().updateIcon(query, true, true);
	
				if(this.app.launcher.openFolder != null){
					this.app.launcher.openFolder.checkEmptyFolder();
				}
			}else{
				query.getIconFragment().updateIcon(query, false, true);
			}			
		}
				
		//create new icon
		IconLayout layout = createIconLayout(fInfo);
		layout.setOnTouchListener(new IconTouchListener());
		
		// The folder takes the first icon's slot; the icons from the second icon's old slot onward
		// then slide forward to close its gap.
		addIcon(layout, fInfo.positionInPage, false, true);
		setCellSize(iconLayouts.size(), newIconIndex);
		layout.playIconAnimation();
		
		return layout;
	}

	@Override
	public int getFragmentSize() {
		return this.fragmentSize;
	}

	@Override
	public boolean canDrop() {
		// Page fragments always accept drops; folder fragments depend on their pager's flag.
		return !isLabelHidden() || pager.pagingEnabled;
	}

	@Override
	public boolean canScroll() {
		return this.showLabels;
	}

	@Override
	public boolean isLocked() {
		return false;
	}
	
	public static FolderFragment newInstance(){
		FolderFragment fragment = new FolderFragment();
		
		return fragment;
	}
}
