/*
 * Forwards string checks to Strings and the first-launch flag to SessionManager, and builds the
 * text of a JSON array from stored event strings.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.text.TextUtils;

import com.ad.flurry.Utils.SessionManager;
import com.obrinex.utils.Strings;

import java.util.List;

class Utils {

    static boolean isStringEmptyOrNull(String s) {
        return Strings.isStringEmptyOrNull(s);
    }

    static boolean isFirstLaunch(Context context) {
        return SessionManager.isFirstLaunch(context);
    }

    static void firstLaunch(Context context) {
        SessionManager.firstLaunch(context);
    }

    /**
     * Joins the stored event strings with commas; wrapSquareBrackets then makes them a JSON array.
     */
    static String createStringFromArray(List<String> events) {
        return TextUtils.join(",", events);
    }

    static String wrapSquareBrackets(String s) {
        // Two events {"a":1} and {"b":2} are joined to {"a":1},{"b":2}, which becomes
        // [{"a":1},{"b":2}]; an empty list joins to an empty string and becomes [].
        return "[" + s + "]";
    }
}
