package com.mivorio.dev130378.app175220;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playback screens: sets the screen's content and action bar up, hands the toolbar
 * theme's colours to the screen, loads the content ad again after a delay and takes Up to the
 * parent activity.
 */
public abstract class MivorioActivity extends Activity {

	/** How long after onCreate the screen reloads its content ad. */
	private static final long DELAYED_AD_LOAD_MILLIS = 2000L;

	/**
	 * Posted from onCreate; onDestroy removes it, so a load never runs on a destroyed screen.
	 */
	private final Handler adHandler = new Handler(Looper.getMainLooper());
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** Class names of the parent activity candidates for Up, the first activity found wins. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * @param toolbarBackground the toolbar theme's colour, -1 for none
	 * @param toolbarText the colour for text and icons on it, -1 for none
	 */
	protected abstract void onToolbarSwatchReady(int toolbarBackground, int toolbarText);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// First, so NetworkState has its context before the screen's own setup can reach any
		// check.
		NetworkState.init(getApplicationContext());
		setContentView();
		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up shows only when a parent is reachable; a hidden action bar offers no Up at
				// all.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
		adHandler.postDelayed(delayedAdLoad, DELAYED_AD_LOAD_MILLIS);
	}

	/** The screens inflate their controls in onCreate, so the swatch is handed on after it. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Both stay -1, meaning none, when getThemeResId gives 0.
		int background = -1;
		int text = -1;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			background = ThemeUtils.getThemeColor(this, toolbarTheme);
			text = ThemeUtils.getTextColor(background);
		}
		onToolbarSwatchReady(background, text);
	}

	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** Runs a while after onCreate; the screens load their content ad again here. */
	public void onDelayedAdLoad() {
	}

	/** Ends the screens' onCreateOptionsMenu(Menu), after they inflated their menu. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		// The menu shows only when the framework accepts it and the screen passes show as true.
		return super.onCreateOptionsMenu(menu) && show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			// CLEAR_TOP brings back the parent already in the back stack and drops the screens
			// above it; finish() closes this one too.
			startActivity(new Intent(this, getParentClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The framework asks this on a configuration change; the screens answer in the custom form. */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the framework's call on, so screens override only the custom form; the default
		// keeps nothing.
		return onRetainCustomNonConfigurationInstance();
	}

	public Object onRetainCustomNonConfigurationInstance() {
		return null;
	}

	@Override
	protected void onDestroy() {
		adHandler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/** @return the first activity class getParentClassNamesArray() names, or null */
	Class<?> getParentClass() {
		final String[] names = getParentClassNamesArray();
		if (names != null) {
			for (String name : names) {
				try {
					final Class<?> parent = Class.forName(name);
					// Only activity classes count; a name that loads to another type is skipped
					// like a missing one.
					if (Activity.class.isAssignableFrom(parent)) {
						return parent;
					}
				} catch (ClassNotFoundException e) {
					// try the next name
				}
			}
		}
		return null;
	}

	/** Decides whether a screen offers Up to its parent. */
	public static class ActivityConfig {

		/**
		 * @param style the screen's style; Up is offered in the "material" style only, and only
		 * when a parent activity class is found
		 */
		public boolean isReachable(Activity activity, String style) {
			// The constant comes first, so a null style gives false rather than throwing.
			return "material".equals(style) && activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).getParentClass() != null;
		}
	}
}
