/*
 * Pings the held client, returning false whenever the ping fails or throws.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient

private class PingAliveProbe(private val candidate: RcpClient) {

    suspend fun isAlive(): Boolean = runCatching {
        candidate.ping().ok
    }.getOrDefault(false)
}
