package com.zallaro.remote.data

/** Matches entries whose value is [computerId]; used when tearing down a remote link. */
internal fun computerIdMatch(computerId: String): (Map.Entry<String, String>) -> Boolean = { it.value == computerId }
