/*
 * Robolectric tests of the launcher's dashboard and its store link. startLauncher builds the
 * activity named by the package's launch intent, and tapSection clicks a dashboard row by its text
 * and returns the intent that the click started. Other test classes reuse both helpers. The second
 * test checks that Market178365.runIntent opens the web store page when only a browser can resolve
 * it.
 */
package com.mivorio.dev137436.app252893;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    static Activity startLauncher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, so no launcher class is named here.
        Class<? extends Activity> cls = Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, main).setup().get();
    }

    static Intent tapSection(Activity dashboard, String title) {
        ListView list = dashboard.findViewById(R.id.list);
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getCount(); i++) {
            // Each row is built fresh from the adapter and cast to TextView, so a row of another
            // view type would throw ClassCastException.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            if (title.equals(row.getText().toString())) {
                list.performItemClick(row, i, i);
                // Idling the main looper runs work the click posted before the started activity is
                // read; if nothing was started, the result is null.
                ShadowLooper.idleMainLooper();
                return shadowOf(dashboard).getNextStartedActivity();
            }
        }
        throw new AssertionError("no section " + title);
    }

    @Test
    public void dashboardListsSectionsAndOpensThem() throws Exception {
        Activity dashboard = startLauncher();
        ListView list = dashboard.findViewById(R.id.list);
        assertEquals(4, list.getCount());
        assertEquals("Radio", list.getAdapter().getItem(0));
        Intent store = tapSection(dashboard, "Rate this app");
        assertEquals(Uri.parse("market://details?id=com.mivorio.dev137436.app252893"), store.getData());
    }

    @Test
    public void storeLinkFallsBackToTheWebWithoutAStoreApp() {
        Application app = RuntimeEnvironment.getApplication();
        // With checkActivities on, startActivity fails for any intent that no registered activity
        // resolves, so only the http intent, which the browser entry resolves, can open.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app252893"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("browser", "Browser"));

        new Market178365().runIntent(app);

        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
