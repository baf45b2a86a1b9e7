package com.mivorio.dev137436.app252893;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {


    private static Resources resources;
    private static Context appContext;

    private a client;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context attaches, so classes from secondary dex files
        // load before onCreate runs.
        android.support.multidex.MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.client = a.a;
        // Cached statically so getAppContext works anywhere after onCreate; before that it returns
        // null.
        resources = getResources();
        appContext = getApplicationContext();
        AdmobManager admobManager = AdmobManager.Holder.INSTANCE;
        AdmobManager admobManager2 = AdmobManager.Holder.INSTANCE;
        AdmobManager admobManager3 = AdmobManager.Holder.INSTANCE;
        AdmobManager admobManager4 = AdmobManager.Holder.INSTANCE;
        com.flurry.android.a.a("5.0.11");
        com.flurry.android.a.a_2 builder = new com.flurry.android.a.a_2();
        // Builder fields are set directly and then passed one by one, so any field left untouched
        // goes in with its default value.
        builder.b = false;
        builder.c = 2;
        com.flurry.android.a.a_2.a = new AppLaunchListener();
        com.flurry.android.a.a(com.flurry.android.a.a_2.a, builder.b, builder.c, builder.d, builder.e, builder.f,
                builder.g, builder.h, this, "YOUR_FLURRY_API_KEY");
        AppInitializer.initialize(this);
        Singleton singleton = Singleton.Holder.INSTANCE;
        Singleton singleton2 = Singleton.Holder.INSTANCE;
    }
}
