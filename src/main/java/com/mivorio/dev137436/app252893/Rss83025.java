package com.mivorio.dev137436.app252893;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

/** 
 * Activity listing the items of an RSS feed.
 */
public class Rss83025 
    extends RSSActivityBase 
{
	private SwipeRefreshLayout swipeRefreshLayout;
	private boolean mediaSupported = true;
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();
	/**
	 * Package-private and mutable, unlike the other settings, so it can be changed before
	 * getOpenMode reads it.
	 */
	int openMode = OpenMode.DETAIL_PAGE;
	private static DefaultItemBindingUtils itemBindingUtils;

    //////////////////////////////
    // RSSActivityBase overrides
    //////////////////////////////

	/**
	 * Gets the mode used to open an article.
	 */
	@Override
	protected final int getOpenMode() {
		return openMode;
	}

	/** 
	 * Gets the URL of the RSS feed 
	 */
	@Override 
	protected final String getFeedUrl()
	{
        return getString(R.string.Rss83025_rss_feed_url);
	} 

	/**
	 * Determines whether the RSS feed supports media data or not
	 */
	@Override
	protected final boolean isMediaSupported() {
		return mediaSupported;
	}

	/**
	 * Creates the ItemListAdapter instance used to bind the RSS data into the
	 * article list
	 */
	@Override
	protected final ItemListAdapter createAdapter() {
		// The "16:9" argument is passed through to ItemListAdapter unchanged along with
		// mediaSupported.
		return new ItemListAdapter(this, this, this, mediaSupported, "16:9");
	}

	/**
	 * Analytics type.
	 */
	@Override 
	protected final String getAnalyticsType() { 
		return "RSS";
	}

	/**
	 * Analytics title.
	 */
	@Override 
	protected final String getAnalyticsTitle()
	{
        return getString(R.string.Rss83025_activity_title);
	} 

	@Override
	protected final void onRefreshStopped() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public ItemBindingUtils getItemBindingUtils() {
		// Created lazily once and then shared across instances through the static field.
		if (itemBindingUtils == null) {
			itemBindingUtils = new DefaultItemBindingUtils();
		}
		return itemBindingUtils;
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final void showLoading() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	protected final Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}

	@Override
	protected boolean isParentReachable() {
		// "material" is the style name handed to the navigation helper when it checks whether the
		// parent can be reached.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected final Intent getUpIntent() {
		Intent it = new Intent(this, Rss83025.class);
		// CLEAR_TOP brings back an existing instance of this activity instead of stacking a new
		// one, and the HomeAsUp extra marks how it was reached.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		it.putExtra("HomeAsUp", true);
		return it;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Rss83025_activity_title);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// The layout may not contain the swipe container. In that case pull-to-refresh is not
		// available and showLoading and onRefreshStopped do nothing.
		if (swipeRefreshLayout != null) {
			// Reload the feed when the user swipes down
			swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// The true argument asks loadFeed to refresh the feed. onRefreshStopped turns
					// the spinner off when loading ends.
					loadFeed(true);
				}
			});
		}
	}

	/** 
	 * Creates the options menu. 
	 */ 
	@Override 
	public boolean onCreateOptionsMenu(Menu menu)
	{ 
		getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	} 

	/**
	 * Restore the state when the activity is recreated.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Resumes the activity. 
	 */ 
	@Override 
	protected void onResume() {
		super.onResume();
	} 

	/**
	 * Retains the state of the activity. 
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
