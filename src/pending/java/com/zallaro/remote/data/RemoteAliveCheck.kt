package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient

/**
 * Liveness probe for the remote heartbeat: true only if a ping succeeds and
 * reports ok; any failure counts as not alive.
 */
internal suspend fun remoteAliveCheck(client: RcpClient): Boolean =
    runCatching { client.ping().ok }.getOrDefault(false)
