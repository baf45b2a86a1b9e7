package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that takes part in nested scrolling, so the screen around it scrolls with it.
 */
public class NestedScrollWebView extends WebView
{
	public NestedScrollWebView(Context context) {
		super(context);
		// Set in both constructors, so views made in code and views inflated from XML both join
		// nested scrolling.
		setNestedScrollingEnabled(true);
	}

	public NestedScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setNestedScrollingEnabled(true);
	}
}
