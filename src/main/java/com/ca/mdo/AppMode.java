/*
 * Tracks whether the app is in the foreground by counting activity starts and stops. Only those
 * two lifecycle callbacks do anything. CAMobileDevOps.initialize registers this class with
 * MDOListener as the listener.
 */
package com.ca.mdo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Counts the app's started activities and tells its {@link Listener} when the app comes to the
 * foreground (the count goes from 0 to 1) or goes to the background (from 1 to 0).
 */
class AppMode implements Application.ActivityLifecycleCallbacks {

    interface Listener {
        void onBecameForeground(Context ctx);

        void onBecameBackground(Context ctx);
    }

    private final Context appCtx;
    private final Listener listener;
    /**
     * This counter is not synchronized. It relies on lifecycle callbacks arriving on the main
     * thread.
     */
    private int startedActivities = 0;

    AppMode(Context appCtx, Listener listener) {
        this.appCtx = appCtx;
        this.listener = listener;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starting a second activity before the first stops takes the count 1 → 2, then 2 → 1, so
        // neither callback fires and the app stays in the foreground.
        if (++startedActivities == 1) {
            CALog.d("App became foreground");
            listener.onBecameForeground(appCtx);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Each stop is assumed to follow a start. Nothing keeps the count from going below zero.
        if (--startedActivities == 0) {
            CALog.d("App became background");
            listener.onBecameBackground(appCtx);
        }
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
