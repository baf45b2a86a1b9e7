/*
 * Shows one feed entry. newInstance stores the entry's fields as arguments, and onCreateView puts
 * the title and date into text views and then either loads the entry's link or renders its HTML
 * content in a web view, which the refresh menu item reloads.
 */
package com.mivorio.dev137436.app252893;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * One entry of the pager: title, date and content, or the entry's page when links open in the
 * app.
 */
public class RSSContentFragment extends Fragment
{
	private ExtendedWebView webView;

	/**
	 * Arguments survive fragment recreation, unlike constructor fields, so the view can always be
	 * rebuilt from them.
	 */
	public static Fragment newInstance(String title, String link, String content, String pubDate, boolean openLinkInApp) {
		RSSContentFragment fragment = new RSSContentFragment();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("link", link);
		args.putString("content", content);
		args.putString("pubDate", pubDate);
		args.putBoolean("openLinkInApp", openLinkInApp);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		setHasOptionsMenu(true);
		View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
		((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
		((TextView) view.findViewById(R.id.date)).setText(args.getString("pubDate"));
		webView = view.findViewById(R.id.web);
		// A plain WebViewClient keeps followed links inside this web view instead of handing them
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		if (args.getBoolean("openLinkInApp")) {
			webView.loadUrl(args.getString("link"));
		} else {
			// The link serves as the base URL, so relative links and images in the content resolve
			// against the entry's page.
			webView.loadDataWithBaseURL(args.getString("link"), args.getString("content"), "text/html", "utf-8", null);
		}
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh && webView != null) {
			webView.reload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
