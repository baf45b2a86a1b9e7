package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.Intent;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

/**
 * The app's dashboard: a tap opens the section, or runs it when the section is an action such as
 * a store link.
 */
public class Activity000 extends ActionBarListDashboardActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Class names are relative to the package. position indexes the same array the titles were
		// built from, so the two arrays must stay in step.
		String className = getPackageName() + "." + classNames[position];
		try {
			Class<?> section = Class.forName(className);
			if (Activity.class.isAssignableFrom(section)) {
				// Screens go through ActivityStarter, which may show an interstitial before the
				// screen opens.
				ActivityStarter.start(this, new Intent(this, section));
			} else {
				// A section that is not a screen needs a public no-argument constructor and a
				// public runIntent(Context).
				section.getMethod("runIntent", Context.class).invoke(section.newInstance(), this);
			}
		} catch (ReflectiveOperationException e) {
			// A missing class, method or constructor, or an exception from runIntent, is only
			// logged, and the tap does nothing.
			e.printStackTrace();
		}
	}
}
