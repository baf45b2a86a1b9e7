/*
 * Flurry listener that, when a session starts, tags the session with the package name and logs an
 * app_launch event carrying the same package_name parameter.
 */
package com.mivorio.dev137436.app252893;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener
{
	@Override
	public final void onSessionStarted()
	{
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app252893");
		Map<String, String> params = new HashMap<>();
		params.put("package_name", "com.mivorio.dev137436.app252893");
		FlurryAgent.logEvent("app_launch", params);
	}
}
