/*
 * Package-private implementation of UserPropertiesApi that adds no members of its own.
 */
package com.obrinex.analytics;

class UserProperties implements UserPropertiesApi {
}
