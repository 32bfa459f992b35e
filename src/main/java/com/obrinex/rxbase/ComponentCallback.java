/*
 * Shares one flag between two paths: a UI-hidden trim sets it and emits onBackground, and the next
 * resumed activity clears it and emits onForeground. A resume with no hide before it emits
 * nothing.
 */
package com.obrinex.rxbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import io.reactivex.subjects.PublishSubject;

/**
 * onBackground emits when the app's UI is hidden, onForeground when an activity resumes after that.
 */
@SuppressLint("CheckResult")
public class ComponentCallback implements ComponentCallbacks2 {

    public static PublishSubject<Integer> onBackground = PublishSubject.create();
    public static PublishSubject<Activity> onForeground = PublishSubject.create();
    private static boolean inBackground = false;

    static {
        // This subscription is made once, when the class is first loaded, so resumes before that
        // are not seen.
        ActivityCallback.onResumed
                .filter(activity -> inBackground)
                .doOnNext(activity -> inBackground = false)
                .subscribe(activity -> onForeground.onNext(activity));
    }

    @Override
    public void onTrimMemory(int level) {
        // Other trim levels leave the flag unchanged and emit nothing; each UI-hidden trim emits
        // again, even while the flag is already set.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            inBackground = true;
            onBackground.onNext(level);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
