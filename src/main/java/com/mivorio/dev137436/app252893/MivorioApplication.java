/*
 * Application subclass that keeps static handles to its resources and application context and
 * installs multidex before startup. onCreate then configures the Flurry agent, calls
 * AppInitializer and loads the singleton holders.
 */
package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {


    private static Resources resources;
    private static Context appContext;

    private a client;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so classes in secondary dex files can load before onCreate.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.client = a.a;
        resources = getResources();
        appContext = getApplicationContext();
        // Reading Holder.INSTANCE triggers the holder class's static initialization at this point.
        AdmobManager admobManager = AdmobManager.Holder.INSTANCE;
        FlurryAgent.setVersionName("5.0.11");
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .withLogLevel(Log.VERBOSE)
                .withListener(new AppLaunchListener())
                .build(this, "YOUR_FLURRY_API_KEY");
        AppInitializer.initialize(this);
        Singleton singleton = Singleton.Holder.INSTANCE;
    }
}
