package com.mivorio.dev137436.app252893;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: theme, content, action bar with Up, toolbar colours and page views.
 */
public abstract class MivorioActivity extends FragmentActivity
{
	/** Decides whether a screen has a parent that Up can go to. */
	public static class NavigationHelper {
		public boolean isReachable(Activity activity, String style) {
			// Only a MivorioActivity that lists at least one parent class can go Up.
			return activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
		}
	}

	/** The no-arg hook that sets the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	public abstract String[] getParentClassNamesArray();
	protected abstract boolean isDetailActivity();
	protected abstract boolean isParentReachable();

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/** Called once the toolbar colours are known; -1 means no colour. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Colours are taken from the theme; no colours are picked from images here. */
	protected static boolean isAutomaticBackgroundColorEnabled(Context context) {
		return false;
	}

	protected boolean usingToolbarColorsFromTheme() {
		return true;
	}

	protected void onToolbarColorsFromTheme() {
		// -1 for both colours tells subclasses to keep the theme's toolbar colours.
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and before any view exists, or the views use
		// the manifest's theme. 0 means no override.
		int theme = getIntent().getIntExtra("ThemeResourceId", 0);
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		// The action bar is read after the content is set, since the window's decor and bar are
		// made at that point.
		setContentView();
		ActionBar bar = getActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				// Up is shown only when the screen reports its parent as reachable.
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
		// Called on every create, after the layout exists, so subclasses get their colours once
		// per instance.
		onToolbarColorsFromTheme();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Logged on each resume, so coming back to a screen counts as another page view.
		AnalyticsTracker.logPageView(getActivityTypeForAnalytics());
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	protected void setToolbarTitle(String title) {
		setTitle(title);
	}

	/** Adds the base's items; the preferences item stays only when the screen handles it. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepPreferences) {
		if (!keepPreferences) {
			menu.removeItem(R.id.preferences);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (isDetailActivity()) {
				// A detail screen just closes, returning to the screen that opened it.
				finish();
			} else {
				// Up from a section goes to the dashboard that lists it.
				Intent up = getPackageManager().getLaunchIntentForPackage(getPackageName());
				// CLEAR_TOP brings back the existing launch screen and drops the screens above it.
				// HomeAsUp tells that screen it was reached by Up.
				up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				up.putExtra("HomeAsUp", true);
				startActivity(up);
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
