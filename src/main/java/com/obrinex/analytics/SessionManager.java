/*
 * Keeps per-name session counters in a JSON string stored in app preferences, and starts a new
 * session when the app is first shown or returns after a long pause. init must run first: it sets
 * the preferences field from the first activity, records a start time and publishes a session
 * start. Each published name is then read, given an entry if it has none, has day counters reset
 * when the calendar day changed, has its counters raised, and is written back. Going to background
 * stores a timestamp, and coming back more than five minutes later starts another session. The
 * getters read either the stored JSON or the start time held in a subject.
 */
package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;
import com.obrinex.utils.info.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
final public class SessionManager implements SessionInfoApi {
    static final String TAG = "eco-analytic-base-session-manager";
    public static final String SESSION_MANAGER = "SessionManager";
    private static final String TODAY = "today";
    private static final String FIRST_LAUNCH = "first_launch";
    private static final String ANALYTIC_JSON = "analytic_json";
    private static final String APP_INSTALL_PREF = "app_install";
    public static final String SESSION_NUMBER = "session_number";
    public static final String SESSION_DAY_NUMBER = "session_day_number";
    /**
     * Null until init receives the first activity; every read and write of the JSON depends on it
     * being set.
     */
    private static SharedPreferences sharedPreferences;

    private static BehaviorSubject<Integer> innerSessionNumber = BehaviorSubject.create();
    private static BehaviorSubject<Integer> innerSessionDayNumber = BehaviorSubject.create();
    /**
     * Holds the epoch milliseconds of the latest session start, and has no value until init sees
     * the first activity or the app returns after a long pause.
     */
    private static BehaviorSubject<Long> innerSessionStartTime = BehaviorSubject.create();

    private static List<Activity> activityList = new ArrayList<>();

    /**
     * Flattens the stored sessions array into an object keyed by analytic name, each value keeping
     * only the two counters, with missing ones read as 0; the default JSON gives one key,
     * SessionManager, with both counters at 0. A later entry with a repeated name replaces the
     * earlier one. Returns null when the JSON cannot be parsed, when an entry lacks its name, or
     * when the preferences are not yet set.
     */
    static JSONObject getSessionsJson() {
        JSONObject byAnalytic = null;
        try {
            byAnalytic = new JSONObject();
            JSONObject jsonObject = new JSONObject(sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson));
            JSONArray sessions = jsonObject.getJSONArray("sessions");
            int len = sessions.length();
            for (int i = 0; i < len; i++) {
                JSONObject a = sessions.getJSONObject(i);
                JSONObject analyticJson = new JSONObject();
                analyticJson.put(SESSION_NUMBER, a.optInt(SESSION_NUMBER, 0))
                        .put(SESSION_DAY_NUMBER, a.optInt(SESSION_DAY_NUMBER, 0));
                byAnalytic.put(a.getString("analytic"), analyticJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            byAnalytic = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
            byAnalytic = null;
        }

        return byAnalytic;
    }

    /**
     * Used whenever the preferences hold no stored JSON: the empty today never equals a real day
     * key, so the first session start stamps the day, and first_launch true lets the install event
     * fire once.
     */
    private static final String defaultAnalyticJson = "{\n" +
            "\t\"first_launch\": true,\n" +
            "\t\"today\": \"\",\n" +
            "\t\"sessions\": [{\n" +
            "\t\t\"analytic\": \"SessionManager\",\n" +
            "\t\t\"session_number\": 0,\n" +
            "\t\t\"session_day_number\": 0\n" +
            "\t}]\n" +
            "}";

    private static Single<JSONObject> readJson() {
        // The preferences are read when the Single is subscribed, not when it is built, so the
        // field only has to be set by then. Each read, and the change and write that follow it, run
        // on one thread in turn, so a read never sees a copy that another write is about to replace.
        return Single.fromCallable(() -> new JSONObject(sharedPreferences.getString(ANALYTIC_JSON, defaultAnalyticJson)))
                .subscribeOn(Schedulers.single());
    }

    /**
     * apply changes the in-memory preferences at once and persists them asynchronously, so a later
     * readJson sees the new string.
     */
    static void writeJson(JSONObject jo) {
        sharedPreferences.edit().putString(ANALYTIC_JSON, jo.toString()).apply();
    }

    static void init(BehaviorSubject<Activity> activity) {
        // concatMap handles one published name at a time and finishes each read, update and write
        // before the next read starts, so two quick session starts each add one instead of both
        // raising the same copy. The emitted value is the name whose counters change. This is
        // subscribed before the activity chain below can publish.
        Rx.subscribePublisher(Analytic.SESSION_START)
                .concatMap(name -> readJson()
                        .map(x -> Pair.create(x, name))
                        .flatMap(x -> analyticExist(x))
                        .flatMap(x -> firstLaunchOfDay(x))
                        .flatMap(x -> incSessionNumbers(x))
                        .toObservable()
                        .doOnNext(json_name -> Logger.d(TAG, json_name.toString()))
                        .map(x -> x.first)
                )
                .subscribe(x -> {
                    writeJson(x);
                }, e -> {
                    // Failures are rethrown wrapped rather than dropped.
                    throw new OnErrorNotImplementedException(e);
                });

        // Only the first activity is taken, and the order matters: the preferences must be set
        // before the install check and the session-start publish cause any read, and the start
        // time is recorded before listeners hear of the new session.
        activity.take(1)
                .doOnNext(new_act -> sharedPreferences = new_act.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE))
                .doOnNext(i -> firstLaunchAfterInstall())
                .doOnNext(c -> innerSessionStartTime.onNext(new Date().getTime()))
                .doOnNext(c -> Analytic.newSession.onNext(c))
                .subscribe(a -> Rx.publish(Analytic.SESSION_START, SESSION_MANAGER, a));

        // Saves the system time at which the app went to background, in the latest activity's
        // preferences, so the foreground chain can measure the pause.
        ComponentCallback.onBackground
                .doOnNext(a -> Analytic.appHide.onNext(a))
                .map(a -> DeviceInfo.getSystemTime())
                .doOnNext(t -> PreferenceStorage.putLong(activity.getValue(), "analytic_base_preference", "session_end_track_timer", t))
                .subscribe(v -> Logger.d(TAG, "onBackground:" + DeviceInfo.getSystemTime()), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // A new session starts only when a stored background time exists (0 is skipped) and more
        // than SESSION_END_THRESHOLD has passed. Away 6 minutes gives 360000, which exceeds
        // 300000, so a session starts; away 4 minutes gives 240000, which does not, so the current
        // session and its start time carry on.
        ComponentCallback.onForeground
                .map(i -> PreferenceStorage.getLong(activity.getValue(), "analytic_base_preference", "session_end_track_timer"))
                .doOnNext(v -> Logger.d(TAG, "onForeground:" + DeviceInfo.getSystemTime()))
                .filter(t -> t != 0)
                .doOnNext(t -> Logger.d(TAG, "timer_diff:" + (DeviceInfo.getSystemTime() - t) + " milliseconds"))
                .filter(t -> (DeviceInfo.getSystemTime()-t) > SESSION_END_THRESHOLD)
                .map(t->activity.getValue())
                .doOnNext(a -> innerSessionStartTime.onNext(new Date().getTime()))
                .doOnNext(a -> Analytic.newSession.onNext(a))
                .doOnNext(t -> Logger.d(TAG, "session_start"))
                .subscribe(s -> Rx.publish(Analytic.SESSION_START, SESSION_MANAGER, s), e -> {
                    throw new OnErrorNotImplementedException(e);
                });
    }

    private static final int SESSION_END_THRESHOLD = 5 * 60 * 1000;

    /**
     * Treats a missing first_launch flag as true. Only when the flag is true does it set it to
     * false, write the JSON back and publish the first-launch event, so the event fires once per
     * stored JSON. put returns the same object, so the JSON written is the one that was read.
     */
    private static void firstLaunchAfterInstall() {
        readJson()
                .toObservable()
                .filter(jo -> jo.optBoolean(FIRST_LAUNCH, true))
                .flatMap(jo -> Observable.fromCallable(() -> jo.put(FIRST_LAUNCH, false)))
                .doOnNext(jo -> writeJson(jo))
                .subscribe(i -> Rx.publish(Analytic.FIRST_LAUNCH_EVENT, SESSION_MANAGER), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

    }


    /**
     * Appends a zeroed entry when no entry matches the name, so incSessionNumbers always finds one
     * to raise; the pair is changed in place and passed on.
     */
    static Single<Pair<JSONObject, String>> analyticExist(Pair<JSONObject, String> json_name) {
        return Single.fromCallable(() -> {
            boolean exists = false;
            JSONArray sessions = json_name.first.getJSONArray("sessions");
            int len = sessions.length();
            for (int i = 0; i < len; i++) {
                if (sessions.getJSONObject(i).getString("analytic").equals(json_name.second)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                json_name.first.getJSONArray("sessions").put(new JSONObject()
                        .put("analytic", json_name.second)
                        .put(SESSION_NUMBER, 0)
                        .put(SESSION_DAY_NUMBER, 0));
            }
            return json_name;
        });

    }

    /**
     * next calendar day, zero sessionDayNumber
     */
    static Single<Pair<JSONObject, String>> firstLaunchOfDay(Pair<JSONObject, String> json_name) {
        // On a new day the key is stored and every entry's day counter is set to 0, not only this
        // name's. The increment that follows then gives the starting name a day count of 1, while
        // the others stay at 0 until their own start.
        return (json_name.first.optString(TODAY, "").equals(getCurDayMonthYear())) ? Single.just(json_name) :
                Single.fromCallable(() -> {
                    json_name.first.put(TODAY, getCurDayMonthYear());
                    JSONArray sessions = json_name.first.getJSONArray("sessions");
                    int len = sessions.length();
                    for (int i = 0; i < len; i++) sessions.getJSONObject(i).put(SESSION_DAY_NUMBER, 0);
                    return json_name;
                });
    }

    /**
     * Calendar.MONTH counts from 0, so the fifth day of the first month gives 5|0| followed by the
     * year; the key is only ever compared for equality with the stored one.
     */
    private static String getCurDayMonthYear() {
        Date t = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(t);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        return String.format("%s|%s|%s", day, month, year);
    }

    /**
     * Adds one to both counters of each entry whose name matches, reading a missing counter as 0:
     * counts of 3 and 1 become 4 and 2.
     */
    static Single<Pair<JSONObject, String>> incSessionNumbers(Pair<JSONObject, String> json_name) {
        return Single.fromCallable(() -> {
            JSONArray sessions = json_name.first.getJSONArray("sessions");
            int len = sessions.length();
            for (int i = 0; i < len; i++) {
                JSONObject a = sessions.getJSONObject(i);
                if (a.getString("analytic").equals(json_name.second)) {
                    a.put(SESSION_NUMBER, a.optInt(SESSION_NUMBER, 0) + 1);
                    a.put(SESSION_DAY_NUMBER, a.optInt(SESSION_DAY_NUMBER, 0) + 1);
                }

            }
            return json_name;
        });
    }


    /**
     * Blocks the caller until the read on the single scheduler finishes. Returns the
     * SessionManager entry's total count, 0 when no entry has that name, and -1 when the read or
     * parse fails, for example before init has set the preferences.
     */
    @Override
    public int getSessionNumber() {
        return readJson()
                .toObservable()
                .map(analyticData -> analyticData.getJSONArray("sessions"))
                .flatMap(sessions -> Observable.range(0, sessions.length()).map(i -> sessions.getJSONObject(i)))
                .filter(analyticItem -> SESSION_MANAGER.equals(analyticItem.optString("analytic")))
                .firstElement()
                .map(analyticItem -> analyticItem.optInt(SESSION_NUMBER, 0))
                .onErrorReturnItem(-1)
                .defaultIfEmpty(0)
                .blockingGet();

    }

    /**
     * Does the same lookup as getSessionNumber but returns the count since the day key last
     * changed, with the same 0 and -1 cases.
     */
    @Override
    public int getSessionDayNumber() {
        return readJson()
                .toObservable()
                .map(analyticData -> analyticData.getJSONArray("sessions"))
                .flatMap(sessions -> Observable.range(0, sessions.length()).map(i -> sessions.getJSONObject(i)))
                .filter(analyticItem -> SESSION_MANAGER.equals(analyticItem.optString("analytic")))
                .firstElement()
                .map(analyticItem -> analyticItem.optInt(SESSION_DAY_NUMBER, 0))
                .onErrorReturnItem(-1)
                .defaultIfEmpty(0)
                .blockingGet();
    }

    @Override
    public long getSessionDuration() {
        // Gives whole seconds since the latest session start, rounded down, so 90500 ms gives 90;
        // it needs a start time already in the subject, which init sets when it sees the first
        // activity.
        return (new Date().getTime() - innerSessionStartTime.getValue()) / 1000;
    }
}
