package com.mivorio.dev137436.app252893;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b
{
	@Override
	public final void a()
	{
		// Sets a session-wide parameter before the launch event so it is attached to the event
		// that follows.
		a.a("package_name", "com.mivorio.dev137436.app252893");
		Map<String, String> params = new HashMap<>();
		params.put("package_name", "com.mivorio.dev137436.app252893");
		a.a("app_launch", params);
	}
}
