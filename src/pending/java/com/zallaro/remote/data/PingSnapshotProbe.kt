/*
 * Pings the RcpClient held first in a snapshot triple, returning null instead of throwing when the
 * ping fails.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpPingResult

import kotlin.Triple

private class PingSnapshotProbe(private val snapshot: Triple<RcpClient, Long, ConnectionManager.RemoteLiveLink>) {

    suspend fun ping(): RcpPingResult? = runCatching {
        snapshot.first.ping()
    }.getOrNull()
}
