/*
 * Public interface with no members, implemented by UserProperties.
 */
package com.obrinex.analytics;

public interface UserPropertiesApi {
}
