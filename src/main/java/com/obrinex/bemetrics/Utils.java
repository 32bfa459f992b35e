package com.obrinex.bemetrics;

import android.content.Context;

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
        StringBuilder sb = new StringBuilder();
        for (String event : events) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(event);
        }
        return sb.toString();
    }

    static String wrapSquareBrackets(String s) {
        return "[" + s + "]";
    }
}
