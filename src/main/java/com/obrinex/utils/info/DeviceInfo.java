package com.obrinex.utils.info;

public class DeviceInfo {

    /**
     * Wall-clock time in milliseconds.
     */
    public static long getSystemTime() {
        return System.currentTimeMillis();
    }
}
