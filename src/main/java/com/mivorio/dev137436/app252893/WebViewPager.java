package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pager that leaves a sideways drag to a page's web view while its content can still scroll that
 * way.
 */
public class WebViewPager extends ViewPager
{
	public WebViewPager(Context context) {
		super(context);
	}

	public WebViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ExtendedWebView) {
			// ViewPager asks whether content can scroll against the drag, hence -dx. A web view's
			// answer is final; its children are not checked.
			return ((ExtendedWebView) v).canScrollContentHorizontally(-dx);
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Every child is tried with the same touch point, not only the one under the
				// finger, so a web view anywhere in the page keeps the drag.
				if (canScroll(group.getChildAt(i), true, dx, x, y)) {
					return true;
				}
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
}
