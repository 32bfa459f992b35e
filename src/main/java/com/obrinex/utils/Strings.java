/*
 * True for null or zero-length strings; whitespace-only strings return false.
 */
package com.obrinex.utils;

public class Strings {

    public static boolean isStringEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }
}
