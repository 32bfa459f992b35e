/*
 * Declares logging of named events, optionally with parameters, and of purchases by product,
 * price, quantity and optional receipt data.
 */
package com.obrinex.analytics;

import java.util.Map;

public interface LoggerApi {

    void logEvent(String eventName);

    void logEvent(String eventName, Map<String, Object> parameters);

    void logRevenue(String productID, float price, int quantity);

    void logRevenueWithData(String productID, float price, int quantity, String type, String receipt, Map<String, Object> parameters);
}
