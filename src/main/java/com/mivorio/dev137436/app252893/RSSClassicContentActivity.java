/*
 * Detail pager for RSS entries that builds one RSSContentFragment per cursor row and chooses the
 * options menu from the current page's link. Each fragment gets the row's title, link, body text
 * from getContentText, a publication date formatted against the current time, and whether links
 * open in the app.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    public final class ClassicPagerAdapter extends ContentPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fm) {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String content = getContentText(cursor);
            String pubDate = "";
            // pubDate stays empty when the column is null, empty or fails to parse; otherwise it
            // is formatted relative to the moment the fragment is built.
            String pubDateString = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDateString != null && !pubDateString.equals(""))
            {
                Date dt = DateUtils2.parse(pubDateString);
                Date nowConverted = new Date();
                if (dt != null)
                {
                    pubDate = DateUtils2.formatPubDate(dt, nowConverted);
                }
            }
            return RSSContentFragment.newInstance(title, link, content, pubDate, openLinkInApp);
        }
    }

    @Override
    protected final ContentPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createViewPager() {
        // The pager comes from the rss_details_main layout set in setContentView.
        return (WebViewPager)findViewById(R.id.pager);
    }

    /**
     * Reads the link of the current page; the refresh menu is used only when links open in the app
     * and the link is neither null nor empty.
     */
    @Override
    protected final int getMenuResId() {
        String link = "";
        Cursor c = pagerAdapter.getCursor();
        if (c != null && viewPager != null)
        {
            // Moves the cursor to the page on screen so the link read belongs to it.
            c.moveToPosition(viewPager.getCurrentItem());
            link = c.getString(c.getColumnIndexOrThrow("link"));
        }
        return openLinkInApp && link != null && !link.equals("") ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }
}
