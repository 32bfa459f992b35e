/*
 * Collects analytics settings from app-wide Rx topics and runs sessions that log install, open,
 * hide and crash events. A static initializer wires everything when the class loads. It buffers
 * analytic events published before the first session, reads the first app_json and app_config
 * payloads into static fields, and persists the event counter. Each newSession emission is paired
 * with the inner_id from app_json; it runs init, prepares GeneralEventsParameters and replaces the
 * Session. Creating the first Session releases the buffered events, which are republished under
 * MISSED_EVENT.
 */
package com.obrinex.bemetrics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.obrinex.analytics.Analytic;
import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * CheckResult is suppressed because every stream here is subscribed only for its side effects, and
 * no Disposable is kept or disposed.
 */
@SuppressLint("CheckResult")
public class BeMetrics extends Analytic {

    /**
     * Topic for republishing buffered pre-session events, with TAG passed as the second argument
     * of Rx.publish.
     */
    public static final String MISSED_EVENT = "missed_event";

    static final String TAG = "bemetrics";

    static final String DEVICE_ID_KEY = "device_id_key";
    /**
     * Created once, by the first init call, from the application context rather than the passed
     * Activity or Context.
     */
    static EventsStorage eventsStorage;
    private static final String NUM_KEY = "num_key";
    static final String DATA_PREFERENCE = "data_preference";//private shared preferences file for number of events
    /**
     * Starts as an empty object so subscribers get a value before app_json arrives; afterwards it
     * holds app_json's versions object.
     */
    static BehaviorSubject<JSONObject> library = BehaviorSubject.createDefault(new JSONObject());
    /**
     * Holds only the first app_json payload and replays it to both the field-parsing chain and the
     * session chains.
     */
    static ReplaySubject<JSONObject> appJson = ReplaySubject.create();
    static ReplaySubject<JSONObject> appConfig = ReplaySubject.create();
    /**
     * -1 marks a count not yet loaded from preferences; init replaces it once with the stored
     * value.
     */
    static BehaviorSubject<Integer> numberEvents = BehaviorSubject.createDefault(-1);
    static ReplaySubject<Boolean> eventParamsInit = ReplaySubject.create();
    private static Map<String, String> customData = null;
    private static String mainDomain;
    private static String reserveDomain;
    private static String innerId = "";
    private static String platform = "";
    /**
     * Stays -1 until an app_config payload parses successfully.
     */
    private static int configGroupId = -1;
    private static String marketVersion = "";
    private static int techVersion = 0;
    private static String versionConfig = "";
    /**
     * Null until the first session and replaced on each later one; the hide and crash hooks check
     * for null before using it.
     */
    private static Session session;
    /**
     * Emits true on every session creation, but only its first emission ends the buffering and
     * starts the replay.
     */
    private static BehaviorSubject<Boolean> isInitialized = BehaviorSubject.create();
    /**
     * Unbounded buffer of events seen before the first session.
     */
    private static ReplaySubject<Map<String, Object>> missedEvents = ReplaySubject.create();

    static {
        // Events published before the first session are buffered and re-sent once it is initialized
        Observable.mergeArray(Rx.subscribe("analytic_system_event"),
                Rx.subscribe("analytic_log_event"),
                Rx.subscribe("analytic_log_timed_event"),
                Rx.subscribe("analytic_custom_event"),
                Rx.subscribe("analytic_ad_event"),
                Rx.subscribe("analytic_tech_event"))
                .takeUntil(isInitialized)
                .doOnNext(event -> missedEvents.onNext(event))
                .subscribe();
        // The buffering chain subscribed to isInitialized first, so it stops feeding missedEvents
        // before this replay begins; flatMap then republishes every buffered event in arrival
        // order.
        isInitialized.take(1).doOnNext(event -> Logger.d(TAG, "isInitialized"))
                .flatMap(a -> missedEvents)
                .doOnNext(event -> Logger.d(TAG, "missedEvent:" + event))
                .doOnNext(event -> resentEvent(event))
                .subscribe();
        appConfigHandling();
        appJsonHandling();
        newSessionHandling();
        appHide
                .filter(a -> session != null)
                .doOnNext(a -> session.logAppHideEvent())
                .subscribe();
        // skip(2) drops the default -1 and the value init loads from preferences, so only later
        // counts are written back to storage.
        numberEvents
                .skip(2)
                .subscribe(num -> PreferenceStorage.putInt(Analytic.activity.getValue(), DATA_PREFERENCE, NUM_KEY, num),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    public static Map<String, String> getCustomData() {
        return customData;
    }

    public static String getMainDomain() {
        return mainDomain;
    }

    public static String getReserveDomain() {
        return reserveDomain;
    }

    public static String getInnerId() {
        return innerId;
    }

    public static String getPlatform() {
        return platform;
    }

    public static int getTechVersion() {
        return techVersion;
    }

    public static String getMarketVersion() {
        return marketVersion;
    }

    static BehaviorSubject<Activity> getActivity() {
        return Analytic.activity;
    }

    private static void resentEvent(Map<String, Object> event) {
        Rx.publish(MISSED_EVENT, TAG, event);
    }

    /**
     * Only the first app_json is used, and every field is assigned before library emits, so
     * library subscribers already see the domains, ids and versions.
     */
    private static void appJsonHandling() {
        Rx.subscribe("app_json", JSONObject.class)
                .take(1)
                .subscribe(json -> appJson.onNext(json),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        // optString and optInt give "" and 0 for missing keys, and a missing versions object gives
        // an empty one, so absent fields overwrite earlier values with empty defaults.
        appJson.doOnNext(aj -> mainDomain = aj.optString("main_analytics_domain"))
                .doOnNext(aj -> reserveDomain = aj.optString("reserve_analytics_domain"))
                .doOnNext(aj -> innerId = aj.optString("inner_id"))
                .doOnNext(aj -> platform = aj.optString("platform"))
                .doOnNext(aj -> marketVersion = aj.optString("build_name"))
                .doOnNext(aj -> techVersion = aj.optInt("build_tech_version"))
                .doOnNext(aj -> library.onNext(aj.optJSONObject("versions") != null ? aj.optJSONObject("versions") : new JSONObject()))
                .subscribe(aj -> Logger.d(TAG, "Bemetrics parameters were recieved from appJson"),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });
    }

    /**
     * Any failure in parsing the group id ends this chain with a warning, and because appConfig
     * receives only one payload, configGroupId then keeps its -1.
     */
    private static void appConfigHandling() {
        Rx.subscribe("app_config_json", JSONObject.class)
                .take(1)
                .subscribe(json -> appConfig.onNext(json),
                        e -> {
                            throw new OnErrorNotImplementedException(e);
                        });

        // configGroupId stays -1 until a config with a smartads_behaviour option arrives; its
        // config_group_id must parse as an int. A config without one is only logged.
        appConfig.doOnNext(aj -> configGroupId = Integer.parseInt(getAppConfigSmartAdsBehaviorGroupId(aj)))
                .subscribe(aj -> {
                }, e -> Logger.w(TAG, e.getMessage()));
    }

    private static void newSessionHandling() {
        // zip waits for both the first newSession and the first app_json carrying inner_id,
        // whichever comes later. init must run before generateSession because Session is built
        // from the innerId that init stores.
        newSession.take(1)
                .zipWith(appJson.filter(json -> json.has("inner_id"))
                        .take(1)
                        .map(a -> a.optString("inner_id")), (a, id) -> Pair.create(a, id))
                .doOnNext(aId -> init(aId.first, aId.second))
                .doOnNext(aId -> GeneralEventsParameters.getInstance(aId.first))
                .doOnNext(aId -> generateSession())
                .doOnNext(aId -> {
                    // On a first launch, install is logged before open, so a fresh install
                    // produces an install event followed by an open event.
                    if (Utils.isFirstLaunch(Analytic.activity.getValue())) {
                        Utils.firstLaunch(Analytic.activity.getValue());
                        session.logAppInstallEvent();
                    }
                })
                .doOnNext(a -> Logger.d(TAG, "install"))
                .doOnNext(aId -> session.logAppOpenEvent())
                .doOnNext(a -> Logger.d(TAG, "open"))
                .subscribe(a -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Later sessions use withLatestFrom, so a newSession that arrives before any app_json with
        // inner_id is dropped rather than delayed.
        newSession.skip(1)
                .withLatestFrom(appJson.filter(json -> json.has("inner_id"))
                        .take(1)
                        .map(a -> a.optString("inner_id")), (a, id) -> Pair.create(a, id))
                .doOnNext(aId -> init(aId.first, aId.second))
                .doOnNext(aId -> GeneralEventsParameters.getInstance(aId.first))
                .doOnNext(aId -> generateSession())
                .doOnNext(aId -> session.logAppOpenEvent())
                .subscribe(aId -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    /**
     * isInitialized fires after the new Session is assigned, so that Session's missed_event
     * subscriptions exist when the buffered events are replayed; each call replaces the previous
     * session.
     */
    private static Session generateSession() {
        session = new Session(activity.getValue(), innerId);
        isInitialized.onNext(true);
        return session;
    }

    /**
     * Throws JSONException when acs, options or a required key is missing, and ClassCastException
     * when an options entry is not an object. The first entry whose provider is smartads_behaviour
     * wins: with options [{provider:"x"}, {provider:"smartads_behaviour",
     * meta:{config_group_id:"7"}}], it returns "7", and configGroupId becomes 7.
     */
    private static String getAppConfigSmartAdsBehaviorGroupId(final JSONObject json) throws Exception {
        JSONArray array = json.getJSONObject("acs").getJSONArray("options");
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = (JSONObject) array.get(i);
            if (object.getString("provider").equals("smartads_behaviour"))
                return object.getJSONObject("meta").getString("config_group_id");
        }
        throw new Exception("No config group id in app_config.json");
    }

    /**
     * Called on every session, so each step below must tolerate repeats. A null context or an
     * empty innerId throws before any state changes.
     */
    public static void init(Context context, String innerId) {
        if (context == null) {
            throw new RuntimeException("BeMetrics Context is null!");
        }
        if (!isValidAppId(innerId)) {
            RuntimeException e = new RuntimeException("Invalid innerId");
            Logger.e(TAG, e);
            throw e;
        }
        BeMetrics.innerId = innerId;
        // The stored count is read only once, while the counter still holds its -1 default.
        if (numberEvents.getValue() == -1) {
            numberEvents.onNext(PreferenceStorage.getInt(context, DATA_PREFERENCE, NUM_KEY));
        }
        // The eventsStorage guard wraps the crash handler once rather than once per session. The
        // wrapper logs the crash to the current session, if any, and then passes it to the handler
        // that was installed before.
        if (eventsStorage == null) {
            eventsStorage = new EventsStorage(context.getApplicationContext());
            Thread.UncaughtExceptionHandler ueh = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread t, Throwable e) {
                    if (session != null) {
                        session.logAppCrashEvent(t, e);
                    }
                    ueh.uncaughtException(t, e);
                }
            });
        }
    }

    public static String getVersionConfig() {
        return versionConfig;
    }

    /**
     * Rejects null and empty ids through Utils.
     */
    private static boolean isValidAppId(String appId) {
        return !Utils.isStringEmptyOrNull(appId);
    }

    /**
     * Returns -1 when no app_config group id has been parsed.
     */
    public static int getConfigGroupId() {
        return configGroupId;
    }

}
