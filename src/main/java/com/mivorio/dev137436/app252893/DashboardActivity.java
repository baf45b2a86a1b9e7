/*
 * Fills the dashboard list with one title per entry of the activity_000_classes array, in the same
 * order, so list position i stands for classNames[i]. As the root screen, it has no parents and is
 * not a detail screen.
 */
package com.mivorio.dev137436.app252893;

import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Start screen: lists the app's sections under their titles.
 */
public abstract class DashboardActivity extends MivorioActivity
{
	protected ListView listView;
	protected String[] classNames;

	@Override
	protected void setContentView() {
		setContentView(R.layout.dashboard);
		classNames = getResources().getStringArray(R.array.activity_000_classes);
		String[] titles = new String[classNames.length];
		for (int i = 0; i < titles.length; i++) {
			// Titles come from FeedTitles by index rather than from the class names, so both
			// sources have to stay in the same order.
			titles[i] = FeedTitles.getTitle(this, i);
		}
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.app_name);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Dashboard";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return false;
	}
}
