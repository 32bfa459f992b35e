/*
 * Reads Vungle settings from the app's JSON config, starts the Vungle SDK and creates the
 * ad-format handlers that the config lists it for. The static initializer feeds Rx bus events into
 * three BehaviorSubjects: the latest activity, the disabled flag and the app JSON. Once an
 * activity and the ad_nets scan are both available, it reads the application and placement ids and
 * calls vungleInitialization, which creates the Video, RewardedVideo and Flex singletons before
 * calling Vungle.init. A separate chain opts in to consent after the first policy_accepted is
 * paired with a format's init event, unless the user is already opted in. The init callback
 * schedules retries after Vungle errors.
 */
package com.ad.vungle;

import android.app.Activity;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;
import com.vungle.warren.error.VungleException;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Observable;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class VungleAdapter extends Wrapper {
    static final String TAG = "SSDLOG-VungleAdapter";
    static final String VUNGLE = "Vungle";
    /**
     * Filled from the app JSON just before vungleInitialization. optString gives an empty string
     * for a missing key, which vungleInitialization treats as not configured.
     */
    private static String vungleApplicationId = "";
    private static String vungleInterstitialPlacementID = "";
    private static String vungleRewardedPlacementID = "";
    private static String vungleFlexPlacementID = "";
    private static String VUNGLE_APPLICATION_ID = "VungleApplicationID";
    private static String VUNGLE_INTERSTITIAL_PLACEMENT_ID = "VungleInterstitialPlacementID";
    private static String VUNGLE_REWARDED_PLACEMENT_ID = "VungleRewardedPlacementID";
    private static String VUNGLE_FLEX_PLACEMENT_ID = "VungleFlexViewPlacementID";
    /**
     * Starts with an empty JSONObject so getValue is never null. The ad_nets scan skips this
     * initial value and works on the first real app_json.
     */
    private static BehaviorSubject<JSONObject> appJson = BehaviorSubject.create(new JSONObject());
    /**
     * Has no initial value and holds the most recent activity from create or resume events.
     */
    static BehaviorSubject<Activity> lastActivity = BehaviorSubject.create();
    /**
     * Has no initial value, so Video subscribes to nothing until the first ad_enabled or
     * ad_disabled event arrives. True means ads are disabled.
     */
    static BehaviorSubject<Boolean> disableAd = BehaviorSubject.create();
    /**
     * Holds the ad-type keys whose ad_nets list names vungle. It is appended during the scan and
     * read on every initialization, retries included.
     */
    static ArrayList<String> vungleAdType = new ArrayList<>();
    private static InitCallback initCallback;

    static {

        // These events are observed on the computation scheduler, so lastActivity and disableAd
        // are updated off the main thread; Video moves its own handling back to the main thread.
        Observable.merge(
                Rx.subscribeOnComputation("activity_on_create", Activity.class),
                Rx.subscribeOnComputation("activity_on_resume", Activity.class)
        ).subscribe(lastActivity::onNext);

        Observable.merge(
                Rx.subscribeOnComputation("ad_enabled").map(d -> false),
                Rx.subscribeOnComputation("ad_disabled").map(d -> true)
        ).subscribe(disableAd::onNext);

        // Only the first app_json is kept, and later ones never reach appJson.
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .subscribe(d -> appJson.onNext(d), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Once the policy is accepted and any ad type has started, opt in to Vungle consent
        Observable.zip(
                Rx.subscribe("policy_accepted"),
                Observable.merge(
                        Rx.subscribe("flex_init"),
                        Rx.subscribe("rewarded_init"),
                        Rx.subscribe("interstitial_init")),
                (policyAccepted, formatInit) -> policyAccepted
        )
                .take(1)
                .filter(dd -> Vungle.getConsentStatus() != Vungle.Consent.OPTED_IN)
                .subscribe(consentStatus -> Vungle.updateConsentStatus(Vungle.Consent.OPTED_IN, "1.0.0"));

        // Collect the ad types from "ad_nets" that list Vungle, then initialize with the last activity
        lastActivity.zipWith(appJson
                        .skip(1)
                        .flatMap(pJson -> Observable.fromCallable(() -> appJson.getValue().optJSONObject("ad_nets")))
                        .filter(adNetsJSON -> adNetsJSON != null)
                        .concatMap(adNetsJSON -> Observable.range(0, adNetsJSON.length())
                                .map(index -> adNetsJSON.names().optString(index))
                                .flatMap(adType -> Observable.range(0, adNetsJSON.optJSONArray(adType).length())
                                        .map(index -> adNetsJSON.optJSONArray(adType).optString(index))
                                        .filter(adNetName -> adNetName.equals(VUNGLE.toLowerCase()))
                                        .map(adNetName -> adType)
                                        .doOnNext(type -> vungleAdType.add(type))
                                )
                                .takeLast(1)
                        ),
                (act, zip) -> act)
                .take(1)
                .subscribe(activity -> {
                    // Runs once, after both an activity and the ad_nets scan are available. The
                    // scan skips appJson's empty starting value, records every ad type whose list
                    // contains "vungle", and emits once at the end. If no type lists it, or
                    // app_json has no "ad_nets", this never runs and Vungle is never initialized.
                    vungleApplicationId = appJson.getValue().optString(VUNGLE_APPLICATION_ID);
                    vungleInterstitialPlacementID = appJson.getValue().optString(VUNGLE_INTERSTITIAL_PLACEMENT_ID);
                    vungleRewardedPlacementID = appJson.getValue().optString(VUNGLE_REWARDED_PLACEMENT_ID);
                    vungleFlexPlacementID = appJson.getValue().optString(VUNGLE_FLEX_PLACEMENT_ID);
                    // The activity is read from lastActivity at this moment, so it is the latest
                    // one and not necessarily the one the zip paired; the zip only decides when
                    // this runs.
                    vungleInitialization(lastActivity.getValue(), vungleAdType);
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // The success handler only logs, and onAutoCacheAdAvailable does nothing, so ad readiness
        // is reported only by the format classes' own load callbacks.
        initCallback = new InitCallback() {
            @Override
            public void onSuccess() {
                Logger.d(TAG, "VungleAdapter init success");
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.e(TAG, "VungleAdapter init failed.\n" + throwable.getLocalizedMessage());

                // Retry initialization after 10 seconds, only for Vungle errors
                try {
                    // The cast separates Vungle errors from all others. Any other Throwable type
                    // throws ClassCastException and is only logged, so no retry is scheduled.
                    VungleException exception = (VungleException) throwable;
                    // interval with take(1) fires once after 10000 ms. A retry that fails again
                    // comes back to this callback, so retries repeat every 10 seconds until init
                    // succeeds or a non-Vungle error arrives.
                    Observable.interval(10000L, TimeUnit.MILLISECONDS)
                            .take(1)
                            .subscribe(aLong -> vungleInitialization(lastActivity.getValue(), vungleAdType));

                } catch (ClassCastException e) {

                    Logger.d(VUNGLE, e.getMessage());
                }
            }

            @Override
            public void onAutoCacheAdAvailable(String s) {

            }
        };
    }

    /**
     * Creates a handler for each listed ad type that has a non-empty placement id. Types other
     * than interstitial, rewarded_video and native are ignored, and the handlers are singletons,
     * so a retry creates nothing new. For example, ad_nets {interstitial:[vungle],
     * banner:[vungle]} with an interstitial placement id set creates only Video.
     */
    static void vungleInitialization(Activity activity, ArrayList<String> vungleAdType) {
        for (String adType : vungleAdType) {
            switch (adType) {
                case "interstitial":
                    if (!Strings.isStringEmptyOrNull(vungleInterstitialPlacementID))
                        Video.getInstance(vungleInterstitialPlacementID, disableAd);
                    break;
                case "rewarded_video":
                    if (!Strings.isStringEmptyOrNull(vungleRewardedPlacementID))
                        RewardedVideo.getInstance(vungleRewardedPlacementID);
                    break;
                case "native": {
                    if (!Strings.isStringEmptyOrNull(vungleFlexPlacementID))
                        Flex.getInstance(vungleFlexPlacementID, disableAd);
                }
            }
        }
        // Runs even when no handler was created, and passes the application context rather than
        // the activity itself.
        Vungle.init(vungleApplicationId, activity.getApplicationContext(), initCallback);
    }
}
