/*
 * Turns the Application's activity lifecycle callbacks into two static streams that other code
 * subscribes to. Only creation and resume are forwarded; the other callbacks do nothing.
 */
package com.obrinex.rxbase;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.reactivex.subjects.PublishSubject;

/**
 * Emits each created and each resumed activity.
 */
public class ActivityCallback implements Application.ActivityLifecycleCallbacks {

    /**
     * PublishSubject keeps no history, so a subscriber sees only activities created after it
     * subscribed and must subscribe before the first onCreate to catch it.
     */
    public static PublishSubject<Activity> onCreated = PublishSubject.create();
    public static PublishSubject<Activity> onResumed = PublishSubject.create();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        onCreated.onNext(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed.onNext(activity);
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

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
