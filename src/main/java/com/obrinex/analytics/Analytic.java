/*
 * Holds the analytics singletons, creating them when the class is initialized, and exposes them
 * through interface-typed getters. Creating LoggerClient runs its constructor, which registers all
 * of its channel subscriptions, so loading this class wires up the logging pipeline. The string
 * constants are the channel and key names that both classes share.
 */
package com.obrinex.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.obrinex.rxbase.Wrapper;

import io.reactivex.subjects.BehaviorSubject;

import java.util.Map;

@SuppressLint("CheckResult")
public class Analytic extends Wrapper {
    public static final String TAG = "eco-analytic-base";
    public static final String ANALYTIC = "analytic";
    public static final String ANALYTIC_USER_PROPERTIES = "analytic_user_properties";
    public static final String ANALYTIC_TECH_EVENT = "analytic_tech_event";
    public static final String EVENT_PARAMS_INIT = "event_params_init";
    public static final String AD_NET = "ad_net";
    public static final String SESSIONS_JSON = "sessions_json";

    private static SessionManager sessionManager = new SessionManager();
    private static LoggerClient loggerClient = new LoggerClient();
    private static UserPropertiesApi userPropertiesApi = new UserProperties();

    protected static final String SESSION_START = "session_start";
    protected static final String FIRST_LAUNCH_EVENT = "first_launch_event";

    /**
     * BehaviorSubject hands its latest value to each new subscriber, so late listeners still see
     * the current session context or the last hide signal.
     */
    protected static BehaviorSubject<Context> newSession = BehaviorSubject.create();
    protected static BehaviorSubject<Object> appHide = BehaviorSubject.create();

    public static SessionInfoApi getSessionInfoApi() {
        return sessionManager;
    }

    public static LoggerApi getLoggerApi() {
        return loggerClient;
    }

    public static UserPropertiesApi getUserPropertiesApi() {
        return userPropertiesApi;
    }

    /**
     * A null map is ignored and keeps earlier data. A non-null map replaces the stored reference
     * as a whole instead of being merged into it.
     */
    public static void setCustomData(Map<String, Object> data) {
        if (data != null) {
            LoggerClient.setCustomData(data);
        }
    }

    /**
     * Lets LoggerClient pass the activity subject, which is not declared in this class, to
     * SessionManager.init.
     */
    static BehaviorSubject<Activity> getActivity() {
        return activity;
    }
}
