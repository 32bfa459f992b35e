/*
 * Keeps launch and session counters in the private "app_install" SharedPreferences file: a
 * first-launch flag, a running session count, a per-day session count and the key of the last day
 * reset. incSessionNumbers raises both counts by one from their stored values. firstLaunchOfDay
 * stores today's key and sets the day count to zero, so it has to run before a day's first
 * incSessionNumbers for that day's count to start from one. Every write uses commit, which writes
 * synchronously, and the volatile fields only mirror the last values written.
 */
package com.ad.flurry.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obrinex.utils.Logger;

import java.util.Calendar;
import java.util.Date;

public class SessionManager {
    private static final String TAG = "SSDLOG-sm";
    private static final String APP_INSTALL_PREF = "app_install";
    private static final String FIRST_LAUNCH_KEY = "first_launch";
    private static volatile int sessionNumber = 0;
    private static volatile int sessionDayNumber = 0;
    private static final String SESSION_NUMBER = "session_number";
    private static final String SESSION_DAY_NUMBER = "session_day_number";
    private static final String TODAY = "today";

    public static void onStartSession(Context context) {
        incSessionNumbers(context);
    }

    public static void onStopSession() {
    }

    /**
     * Returns true until firstLaunch has stored false, because an absent key defaults to true.
     */
    public static boolean isFirstLaunch(Context context) {
        boolean firstLaunch = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE)
                .getBoolean(FIRST_LAUNCH_KEY, true);
        Logger.d(TAG, "first launch = " + firstLaunch);
        return firstLaunch;
    }

    public static void firstLaunch(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE).edit();
        editor.putBoolean(FIRST_LAUNCH_KEY, false);
        editor.commit();
        Logger.d(TAG, "first launch rewrite = false");
    }

    public static int getSessionNumber(Context context) {
        int oldValue = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE)
                .getInt(SESSION_NUMBER, 0);
        Logger.d(TAG, "get sessionNumber = " + oldValue);
        return oldValue;
    }

    public static int getSessionDayNumber(Context context) {
        int oldValue = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE)
                .getInt(SESSION_DAY_NUMBER, 0);
        Logger.d(TAG, "get sessionDayNumber = " + oldValue);
        return oldValue;
    }

    /**
     * Compares the stored day key with today's. The result is true whenever they differ and stays
     * true until firstLaunchOfDay stores today's key.
     */
    public static boolean isFirstLaunchOfDay(Context context) {
        String oldValue = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE)
                .getString(TODAY, "");
        String today = getCurDayMonthYear();
        boolean firstLaunchOfDay = !oldValue.equals(today);
        Logger.d(TAG, "first launch day = " + firstLaunchOfDay);
        return firstLaunchOfDay;
    }

    public static void firstLaunchOfDay(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE).edit();
        sessionDayNumber = 0;
        editor.putString(TODAY, getCurDayMonthYear());
        editor.putInt(SESSION_DAY_NUMBER, sessionDayNumber);
        editor.commit();
        Logger.d(TAG, "change sessionDayNumber = " + sessionDayNumber);
    }

    /**
     * Formats the local date as day|month|year. Calendar.MONTH counts from zero, so the 5th of the
     * first month gives "5|0|" followed by the year. Within this class the result is only compared
     * for equality.
     */
    private static String getCurDayMonthYear() {
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        int day = cal.get(Calendar.DATE);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        return String.format("%s|%s|%s", day, month, year);
    }

    /**
     * Reads both counts from storage rather than from the fields, so counting continues across
     * process restarts, then writes each plus one: stored 4 and 1 become 5 and 2. After
     * firstLaunchOfDay the day count is 0, so the next call makes it 1.
     */
    public static void incSessionNumbers(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(APP_INSTALL_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        sessionNumber = preferences.getInt(SESSION_NUMBER, 0);
        sessionDayNumber = preferences.getInt(SESSION_DAY_NUMBER, 0);
        editor.putInt(SESSION_NUMBER, ++sessionNumber);
        editor.putInt(SESSION_DAY_NUMBER, ++sessionDayNumber);
        editor.commit();
        Logger.d(TAG, "inc, sessionNumber = " + sessionNumber);
        Logger.d(TAG, "inc, sessionDayNumber = " + sessionDayNumber);
    }
}
