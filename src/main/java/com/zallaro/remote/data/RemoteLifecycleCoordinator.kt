package com.zallaro.remote.data

const val REMOTE_PRESENCE_FRESHNESS_MS = 30_000L

/**
 * Null or future timestamps count as stale; success at 1_000 stays fresh through 30_999.
 */
fun isRemotePresenceFresh(lastSuccessAtMillis: Long?, nowMillis: Long): Boolean =
    lastSuccessAtMillis != null &&
        nowMillis >= lastSuccessAtMillis &&
        nowMillis - lastSuccessAtMillis < REMOTE_PRESENCE_FRESHNESS_MS
