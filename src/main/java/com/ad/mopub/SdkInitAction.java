/*
 * Adapts Mopub.initializeSdk into an Rx action, binding the activity subject so each emitted
 * SdkConfiguration initializes the SDK with that activity.
 */
package com.ad.mopub;

import com.mopub.common.SdkConfiguration;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;

final class SdkInitAction implements Action1 {
    private final BehaviorSubject subject;

    private SdkInitAction(BehaviorSubject subject) {
        this.subject = subject;
    }

    public static Action1 create(BehaviorSubject subject) {
        return new SdkInitAction(subject);
    }

    @Override
    public void call(Object configuration) {
        Mopub.initializeSdk(subject, (SdkConfiguration) configuration);
    }
}
