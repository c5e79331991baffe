/*
 * Shows one icon cell. onFinishInflate finds the wrapper, the container and the delete button.
 * setSize fixes the cell size and the square icon size, which bindAppInfo then uses to size the
 * container and build either an AppIconView or a FolderLayout for the bound LayoutApp. The owning
 * holder should be set before binding, since binding reads it for the label. The edit-mode methods
 * jiggle the inner wrapper and show or hide the delete button.
 */
package com.telvanix.launcher9.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvanix.launcher9.R;
import com.telvanix.launcher9.common.TrackingRotateAnimation;
import com.telvanix.launcher9.layout.LayoutApp;

import java.net.URISyntaxException;

/**
 * One launcher icon, the root of applicationnew: the inner wrapper holds the icon container (an
 * AppIconView, or a FolderLayout for a folder) and the label; the delete button sits beside it.
 */
public class IconLayout extends RelativeLayout {

	/**
	 * Home.handleExtras opens one of these at random.
	 */
	public static String[] offersLinks = new String[] { "market://search?q=launcher" };

	public LayoutApp appInfo;
	/** The whole cell, label included. */
	public int width;
	public int height;
	/** The icon's square. */
	public int cellWidth;
	public int cellHeight;
	public int row;
	public int column;
	public View fragment;
	public Intent launchIntent;
	public AppIconView iconView;
	public ViewGroup iconContainer;
	public ViewGroup innerWrapper;

	private IconFragment iconFragment;
	private View deleteButton;

	public IconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		innerWrapper = (ViewGroup) findViewById(R.id.inner_wrapper);
		iconContainer = (ViewGroup) findViewById(R.id.icon_container);
		deleteButton = findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DELETE with a package: URI asks the system to uninstall that package.
				getContext().startActivity(new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", getPackageName(), null)));
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's specs are ignored, so the cell is always exactly width by height, and 0 by
		// 0 until setSize runs.
		super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	public void setIconFragment(IconFragment iconFragment) {
		this.iconFragment = iconFragment;
	}

	public IconFragment getIconFragment() {
		return iconFragment;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
		// The icon is one grid cell square, whatever the cell's own size is.
		cellWidth = cellHeight = Home.getPageLayout().getCellSize();
		requestLayout();
	}

	public void bindAppInfo(LayoutApp app) {
		appInfo = app;
		// Under this key the tag holds the IconLayout itself, not the LayoutApp.
		setTag(R.string.view_appinfo, this);
		setTag(R.string.view_package, app.packageName);

		TextView label = (TextView) findViewById(R.id.label);
		label.setText(app.title);
		label.setVisibility(iconFragment != null && iconFragment.isLabelHidden() ? INVISIBLE : VISIBLE);

		// The app's own intent, else one for its package and class, else the slot's intent URI.
		if (app.launchIntent == null && !app.packageName.equals("none") && !app.className.equals("none")) {
			// NEW_TASK opens the app in its own task, and RESET_TASK_IF_NEEDED lets the system
			// reset that task when it comes to the front.
			app.initLaunchIntent(new ComponentName(app.packageName, app.className),
					Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		}
		launchIntent = app.launchIntent;
		// Only intent: URIs are parsed. A slot URI such as boost_widget leaves launchIntent null,
		// and so does a parse failure.
		if (launchIntent == null && app.intentUri.startsWith("intent:")) {
			try {
				launchIntent = Intent.parseUri(app.intentUri, 0);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}

		iconContainer.getLayoutParams().width = cellWidth;
		iconContainer.getLayoutParams().height = cellHeight;
		// Rebinding replaces the old child, and Home's pagesOf relies on a folder's view being
		// child 0.
		iconContainer.removeAllViews();
		if (isFolder()) {
			FolderLayout folder = new FolderLayout(getContext(), this);
			iconContainer.addView(folder);
		} else {
			iconView = new AppIconView(getContext());
			iconView.intent = launchIntent;
			iconView.iconWidth = cellWidth;
			iconView.iconHeight = cellHeight;
			iconView.bindItem(app);
			iconContainer.addView(iconView, new FrameLayout.LayoutParams(cellWidth, cellHeight));
		}
	}

	public boolean isFolder() {
		// Needs appInfo to be bound first.
		return appInfo.type == LayoutApp.TYPE_FOLDER;
	}

	public String getPackageName() {
		return appInfo.packageName;
	}

	public ViewGroup getInnerWrapper() {
		return innerWrapper;
	}

	/**
	 * The edit-mode jiggle.
	 */
	public void playIconAnimation() {
		// Swings between −3 and 3 degrees about its centre, 120 ms each way, until
		// hideDeleteButton clears it. The button is a sibling of the wrapper, so it stays still.
		TrackingRotateAnimation jiggle = new TrackingRotateAnimation(-3, 3,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		jiggle.setDuration(120);
		jiggle.setRepeatCount(Animation.INFINITE);
		jiggle.setRepeatMode(Animation.REVERSE);
		innerWrapper.startAnimation(jiggle);
	}

	/**
	 * Leaves the edit-mode look: no delete button, no jiggle.
	 */
	public void hideDeleteButton() {
		deleteButton.setVisibility(GONE);
		innerWrapper.clearAnimation();
	}

	/**
	 * Shows the delete button on the icon's top-left corner. Only an app the user installed has
	 * one: IconClickListener counts only those as uninstallable.
	 */
	public void positionDeleteButton() {
		if (appInfo.type != LayoutApp.TYPE_USER_APP) {
			return;
		}
		// Places the button at the left edge of the centred icon: a cell 262 wide with a 150 icon
		// gives 56.
		deleteButton.setX((width - cellWidth) / 2f);
		deleteButton.setY(0);
		deleteButton.setVisibility(VISIBLE);
	}
}
