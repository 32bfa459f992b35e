/*
 * Wires up app-wide reactive state from a keys JSON string and activity lifecycle streams, and
 * turns the shared event stream into log lines in debug builds. init parses the keys into
 * keysJson, keeps the latest created or resumed Activity in activity, and caches the first
 * app_config_json message in appConfigJson. It then builds every given Wrapper subclass by
 * reflection and finally publishes the parsed keys as app_json.
 */
package com.obrinex.rxbase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.PublishSubject;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@SuppressLint("CheckResult")
public class Wrapper {
    private static final String TAG = "Wrapper";
    private static final String BUILD_TECH_VERSION = "build_tech_version";

    /**
     * Stream of event maps; the debug logger reads their "id", "sender" and "value" keys.
     */
    public static PublishSubject<Map<String, Object>> events = PublishSubject.create();
    public static PublishSubject<Map<String, Object>> analytics = PublishSubject.create();

    /**
     * BehaviorSubject keeps only the latest value, so activity.getValue() is the Activity most
     * recently created or resumed.
     */
    protected static BehaviorSubject<Activity> activity = BehaviorSubject.create();
    protected static BehaviorSubject<JSONObject> keysJson = BehaviorSubject.create();
    protected static BehaviorSubject<JSONObject> appConfigJson = BehaviorSubject.create();

    static {
        // Replaced when the first activity is created: Log.VERBOSE for debug builds, 8 otherwise.
        Logger.setLogLevel(Log.VERBOSE);
        AssetsFileReader.init();
    }

    protected static void init(String keysJsonString, Set<Class<? extends Wrapper>> wrapperClazz) {
        // fromCallable runs on the calling thread here, so keysJson already holds the parsed
        // object when the last line of init reads it; a parse error is only logged and keysJson
        // stays empty.
        Observable.fromCallable(() -> new JSONObject(keysJsonString))
                .doOnNext(json -> keysJson.onNext(json))
                .subscribe(x -> Logger.d(TAG, "keysJson: " + x.toString(2)), e -> Logger.e(TAG, e));

        // take(1) keeps only the first app_config_json message, so later ones do not replace
        // appConfigJson.
        Rx.subscribe("app_config_json", JSONObject.class)
                .take(1).doOnNext(json -> appConfigJson.onNext(json))
                .subscribe(x -> Logger.d(TAG, "appConfigJson: " + x.toString(2)));

        Observable.merge(ActivityCallback.onCreated, ActivityCallback.onResumed)
                .subscribe(lastActivity -> activity.onNext(lastActivity));

        // Logs build_tech_version only when the key is present.
        keysJson.filter(js -> js.has(BUILD_TECH_VERSION))
                .map(js -> Integer.toString(js.getInt(BUILD_TECH_VERSION)))
                .subscribe(btv -> Logger.i(TAG, BUILD_TECH_VERSION + ": " + btv));

        // In debug builds, every event is formatted and logged at a level chosen by its id
        ActivityCallback.onCreated
                .take(1).doOnNext(a -> activity.onNext(a))
                .map(a -> Wrapper.getBuildConfigDebugValue(a))
                .doOnNext(isDebug -> Logger.setLogLevel(isDebug ? Log.VERBOSE : 8))
                .filter(isDebug -> isDebug)
                .flatMap(d -> events)
                .concatMap(e -> Observable.just("[" + Thread.currentThread().getName() + "] " + e.get("sender") + ": ")
                        .concatWith(Observable.just((String) e.get("id")))
                        .concatWith(Observable.fromIterable(e.entrySet())
                                .filter(kvp -> !kvp.getKey().equals("id"))
                                .filter(kvp -> !kvp.getKey().equals("sender"))
                                .map(kvp -> ", " + (kvp.getKey().equals("value") ? "" : kvp.getKey() + ": ")
                                        + kvp.getValue()))
                        .collect(StringBuilder::new, StringBuilder::append)
                        .map(StringBuilder::toString)
                        .toObservable()
                        .concatMap(msg -> Observable.concat(
                                Observable.just("fail", "error", "no_fill", "log")
                                        .filter(part -> ((String) e.get("id")).contains(part))
                                        .doOnNext(i -> Logger.e("Rx", msg)),
                                Observable.just("loaded", "available", "ready", "shown", "session_start", "app_foreground",
                                        "app_background", "anal")
                                        .filter(part -> ((String) e.get("id")).contains(part))
                                        .doOnNext(i -> Logger.i("Rx", msg)),
                                Observable.just("ad_enabled", "requested", "show", "init")
                                        .filter(part -> ((String) e.get("id")).contains(part))
                                        .doOnNext(i -> Logger.w("Rx", msg)),
                                Observable.just("width", "height", "app_json", "activity_on")
                                        .filter(part -> ((String) e.get("id")).contains(part))
                                        .doOnNext(i -> Logger.v("Rx", msg))
                        )
                                .firstOrError()
                                .toObservable()
                                .ignoreElements()
                                .toObservable()
                                .onErrorReturn(th -> msg))
                )
                .subscribe(msg -> {
                        // Only messages whose id matched none of the keywords reach here, because
                        // a matching group logs and then ignoreElements drops the item, while no
                        // match makes firstOrError fail and onErrorReturn re-emit the text. Groups
                        // are tried in order and stop at the first match, so "ad_show_fail"
                        // matches "fail" and is logged as an error, not a warning. "banner_loaded"
                        // matches "loaded" and logs at info. An id such as "click" matches nothing
                        // and is logged here at debug.
                        Logger.d("Rx", msg.toString());
                    }, e -> {
                        Logger.e("Rx", "Rx log", e);
                    });

        // Publishes a single app_start analytic event on the first resume only.
        ActivityCallback.onResumed
                .take(1)
                .doOnNext(a -> Rx.publish("analytic_app_event", "Wrapper", "event_name", "app_start"))
                .subscribe();

        // Each class is built only for the side effects of its constructor and needs an accessible
        // no-argument constructor. If construction fails, the stack trace is printed and the loop
        // goes on to the next class.
        for (Class<? extends Wrapper> clazz : wrapperClazz) {
            Wrapper instance = null;
            try {
                instance = clazz.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            assert instance != null;
            Logger.d(TAG, "Instantiated: " + clazz.getName());
        }
        // If the keys string failed to parse, getValue() returns null because keysJson never
        // received a value.
        Rx.publish("app_json", "Wrapper", keysJson.getValue());
    }

    /**
     * Reads the static DEBUG field of the app's BuildConfig class, found by package name. It falls
     * back to true when that class or field cannot be found or read, so such apps get verbose
     * logging.
     */
    static Boolean getBuildConfigDebugValue(Context context) {
        boolean debug = true;
        try {
            Class<?> cls = Class.forName(context.getPackageName() + ".BuildConfig");
            Field debuggable = cls.getField("DEBUG");
            debug = (Boolean) (debuggable.get(null));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return debug;
    }

}
