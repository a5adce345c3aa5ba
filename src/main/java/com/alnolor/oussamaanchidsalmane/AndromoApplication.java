/*
 * Sets up process-wide state. MultiDex is installed as the base context attaches, before onCreate
 * runs. onCreate then stores the resources and application context in static fields. After that it
 * creates the state manager singleton, runs AppSetup.init and creates the data manager singleton,
 * in that order.
 */
package com.alnolor.oussamaanchidsalmane;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize the application
        bus = a.a;
        resources = getResources();
        appContext = getApplicationContext();

        // reading the holders creates the singletons at startup
        AppStateManager stateManager = AppStateManager.Holder.INSTANCE;

        AppSetup.init();

        AppDataManager dataManager = AppDataManager.Holder.INSTANCE;
    }

    private a bus;

    private static Resources resources;
    private static Context appContext;

    /**
     * Returns null until onCreate has run.
     */
    static Context getAppContext() {
        return appContext;
    }
}
