/*
 * Wraps one activity start as a Runnable, with the activity and intent fixed at construction, so
 * the start can be passed anywhere a Runnable is taken and run later.
 */
package com.mivorio.dev137436.app252893;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run.
 */
public final class IntentLauncher implements Runnable
{
	private final Activity activity;
	private final Intent intent;

	public IntentLauncher(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
