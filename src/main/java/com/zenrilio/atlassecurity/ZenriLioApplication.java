package com.zenrilio.atlassecurity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Gives the back end's address and the call server from the settings, and tells whether an
 * activity of the app is started, counted through the activity lifecycle callbacks.
 */
public class ZenriLioApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static ZenriLioApplication instance;
    private int startedActivities;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
    }

    public String getBaseUrl() {
        return getString(R.string.base_url);
    }

    /** host:port of the SIP call server. */
    public static String getVoipServer() {
        return instance.getString(R.string.voip_server);
    }

    public static boolean isInForeground() {
        return instance != null && instance.startedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
