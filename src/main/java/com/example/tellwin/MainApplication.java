/*
 * Sets up app-wide singletons when the process starts and exposes them through static getters: the
 * Dagger graph, the TICManager, the mutable Identity flag and the most recently resumed activity.
 * Each getter dereferences the instance assigned in onCreate, so none may be used before the
 * application has been created.
 */
package com.example.tellwin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.example.tellwin.base.BaseAppComponent;
import com.example.tellwin.base.DaggerBaseAppComponent;
import com.example.tellwin.tic.TICManager;

public class MainApplication extends Application {
    /**
     * Static and mutable, so a change lasts for the rest of the process unless it is reset.
     */
    public static String Identity = "normal";                                  //当前身份
    private static MainApplication instance;
    private BaseAppComponent appComponent;
    private TICManager ticManager;
    private Activity curActivity;                                               //最近一次进入前台的界面

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        appComponent = DaggerBaseAppComponent.create();
        ticManager = new TICManager();
        // Tracks the foreground screen. Resume sets it, and destroy clears it only when the
        // destroyed activity is the one tracked. For example, A resumed, then B resumed, then A
        // destroyed leaves B tracked. Pausing clears nothing, so the last screen stays set while
        // the app is in the background.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                curActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (curActivity == activity)
                    curActivity = null;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public static MainApplication getInstance() {
        return instance;
    }

    public static Activity getCurActivity() {
        return instance.curActivity;
    }

    public static BaseAppComponent getAppComponent() {
        return instance.appComponent;
    }

    public static TICManager getTICManager() {
        return instance.ticManager;
    }
}
