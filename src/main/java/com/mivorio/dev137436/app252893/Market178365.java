/*
 * Picks a store from BrowserLauncher's checks in a fixed order: Amazon first, then the alternate
 * store, then the Play default. It builds a store link and a web fallback from the sublink string
 * resource and passes both to BrowserLauncher.launch.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.widget.Toast;

// Opens the configured store link through the Amazon, alternative or Google store URI, with an http fallback

public class Market178365 {
	public void runIntent(Context context) {
		String target = context.getApplicationContext().getResources().getString(R.string.Market178365_sublink);
		
		if (BrowserLauncher.isAmazonMarket()) {
			String id = BrowserLauncher.getAmazonAppId(target);
			if (id.length() > 0)
				BrowserLauncher.launch(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else {
			if (BrowserLauncher.isAlternateMarket()) {
				String url = BrowserLauncher.getAlternateMarketUrl(context, target);
				// A null or empty alternate URL launches nothing and shows no message.
				if (url != null && !url.equals(""))
					BrowserLauncher.launch(context, url, url);
			}
			else {
				boolean isAppLink = target.startsWith("details?") || target.startsWith("developer?");
				String url = "market://" + target;
				String webUrl = isAppLink ? "http://play.google.com/store/apps/" + target : "http://play.google.com/store/" + target;
				if (target.startsWith("dev?"))
					webUrl = "https://play.google.com/store/apps/" + target;
				BrowserLauncher.launch(context, url, webUrl);
			}
		}
	}
}
