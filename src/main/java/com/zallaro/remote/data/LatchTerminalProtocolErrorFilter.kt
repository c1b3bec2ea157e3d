/*
 * Builds a predicate matching map entries whose value equals computerId, ignoring keys.
 */
package com.zallaro.remote.data

internal fun terminalProtocolErrorEntryMatcher(
    computerId: String,
): (Map.Entry<String, String>) -> Boolean = { entry -> entry.value == computerId }
