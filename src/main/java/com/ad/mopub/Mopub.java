/*
 * Connects MoPub to the app's event bus. The static initializer subscribes to bus events and keeps
 * their latest values in BehaviorSubjects shared across the package. An "app_json" whose "ad_nets"
 * lists this network leads initAd to publish the banner ad unit id once the banner type is known.
 * That id, the type flag and a live activity then drive a single SDK initialization and banner
 * setup, and consent is granted after initialization once the policy is accepted.
 */
package com.ad.mopub;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.ssd.utils.Logger;

import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class Mopub extends Wrapper {
    static final String MOPUB = "Mopub";
    static final String TAG = "SSDLOG-" + MOPUB;

    /**
     * Starts as an empty object, so getValue is never null and optString lookups give "" before
     * any app_json arrives.
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());
    static final String EMITED_MOPUB_BANNER_AD_UNIT_ID = "emited_mopub_banner_ad_unit_id";
    static final String MOPUB_STANDARD_AD_UNIT_ID = "MopubStandartAdUnitId";
    static final String MOPUB_TABLET_STANDARD_AD_UNIT_ID = "MopubTabletStandartAdUnitId";

    /**
     * Config key of the chosen ad unit id; "" means no banner type has been seen yet, which
     * initBanner checks.
     */
    static BehaviorSubject<String> usedBannerId = BehaviorSubject.create("");
    static BehaviorSubject<Boolean> policyStatus = BehaviorSubject.create(false);
    /**
     * Has no initial value, so subscribers see nothing until an enabled or disabled event; true
     * means ads are disabled.
     */
    static BehaviorSubject<Boolean> disableAd = BehaviorSubject.create();
    static BehaviorSubject<Boolean> bannerType = BehaviorSubject.create();
    private static SdkConfiguration sdkConfiguration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        MoPub.onCreate(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        MoPub.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MoPub.onPause(activity);
    }

    static {
        // Replays the most recently created or resumed activity, used as the SDK Context and
        // passed to BannerMopub.
        BehaviorSubject<Activity> subject = BehaviorSubject.create();
        Observable.merge(
                Rx.subscribeOnComputation("activity_on_create", Activity.class),
                Rx.subscribeOnComputation("activity_on_resume", Activity.class))
                .subscribe(subject::onNext);

        Observable.merge(
            Rx.subscribeOnComputation("ad_enabled")
                .map(o -> false),
            Rx.subscribeOnComputation("ad_disabled")
                .map(o -> true))
                .doOnNext(disabled -> Logger.d(TAG, ""))
                .subscribe(disableAd::onNext);

        Rx.subscribeOnComputation("is_standard_banner_type", Boolean.class)
                .doOnNext(bannerType::onNext)
                .subscribe(bannerEnable -> Logger.d(MOPUB, "bannerEnable : " + bannerEnable));

        Rx.subscribe("policy_accepted", String.class)
                .subscribe(o -> policyStatus.onNext(true));

        // Emits every ad type whose network list under "ad_nets" contains this network, and
        // nothing for an app_json without "ad_nets"
        Rx.subscribeOnComputation("app_json", JSONObject.class)
                .doOnNext(appJson::onNext)
                .flatMap(object -> Observable.fromCallable(() -> ((JSONObject) object).optJSONObject("ad_nets")))
                .filter(object -> object != null)
                .concatMap(object -> Observable.range(0, ((JSONObject) object).length())
                        .map(IndexToKey.create(((JSONObject) object)))
                        .flatMap(name -> Observable.range(0, ((JSONObject) object).optJSONArray((String) name).length())
                                .map(i -> ((JSONObject) object).optJSONArray((String) name).optString(i))
                                .filter(name1 -> name1.equals(MOPUB.toLowerCase()))
                                .map(o -> (String) name)))
                .subscribe(Mopub::initAd);

        // The zip keeps only the type flag, so pair.first is the standard-or-tablet flag, not the
        // banner_enable payload. True selects the standard key and false the tablet key. zipWith
        // waits for an activity, and take(1) limits SDK and banner setup to one run on the main
        // thread.
        Observable.combineLatest(
            Observable.zip(
                Rx.subscribe("banner_enable"),
                Rx.subscribe("is_standard_banner_type", Boolean.class)
                        .doOnNext(bannerType::onNext),
                (banner, bType) -> bType)
                    .doOnNext(bannerId -> usedBannerId.onNext((Boolean) bannerId
                            ? MOPUB_STANDARD_AD_UNIT_ID
                            : MOPUB_TABLET_STANDARD_AD_UNIT_ID)),
                Rx.subscribe(EMITED_MOPUB_BANNER_AD_UNIT_ID, String.class),
                (banner, emitedId) -> Pair.create((Boolean) banner, (String) emitedId))
                        .zipWith(subject, (pair, activity1) -> pair)
                        .take(1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(pair -> Observable
                                .just(new SdkConfiguration.Builder((String) pair.second).build())
                                .subscribe(SdkInitAction.create(subject)))
                        .subscribe(pair -> BannerMopub.init(subject, disableAd, (Boolean) pair.first, (String) pair.second));

    }

    /**
     * Only "banner" is handled; any other type from ad_nets just logs a warning.
     */
    private static void initAd(String adType) {
        switch (adType) {
            case "banner":
                initBanner();
                break;
            default:
                Logger.w(MOPUB, String.format("Не допустимый тип рекламы: %s!", adType));
        }
    }

    private static void initBanner() {
        // With no key chosen yet, skip(1) drops the replayed "" and waits. For example, once
        // "MopubStandartAdUnitId" is set, the app_json string under that key is published, or ""
        // if it is absent.
        if (usedBannerId.getValue().equals("")) {
            usedBannerId.skip(1)
                    .subscribe(s -> Rx.publish(EMITED_MOPUB_BANNER_AD_UNIT_ID, "value", appJson.getValue().optString(s)));

        } else {
            Rx.publish(EMITED_MOPUB_BANNER_AD_UNIT_ID, "value", appJson.getValue().optString(usedBannerId.getValue()));
        }
    }

    /**
     * Reads the activity currently held by the subject; the combined stream reaches here only
     * after an activity was emitted.
     */
    static void initializeSdk(BehaviorSubject subject, SdkConfiguration value) {
        MoPub.initializeSdk((Context) subject.getValue(), value, initSdkListener());
    }

    /**
     * An empty ad_nets gives an empty range, so this is never called with no names.
     */
    static String keyAt(JSONObject object, Integer i) {
        return object.names().optString(i);
    }

    static void setUserConsent() {
        Logger.d(MOPUB, "policy_accepted");
        MoPub.getPersonalInformationManager().grantConsent();
    }

    private static SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // If the policy was accepted first, consent is granted now; otherwise skip(1)
                // ignores the replayed false and grants consent on the next emission.
                if (policyStatus.getValue()) setUserConsent();
                else policyStatus.skip(1).subscribe(status -> setUserConsent());
            }
        };
    }
}
