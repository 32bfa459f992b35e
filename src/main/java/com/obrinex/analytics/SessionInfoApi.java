/*
 * Reads the session number, the day's session count and session duration.
 */
package com.obrinex.analytics;

public interface SessionInfoApi {

    int getSessionNumber();

    int getSessionDayNumber();

    long getSessionDuration();
}
