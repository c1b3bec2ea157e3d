/*
 * Pings the held RcpClient and returns its result, letting exceptions propagate.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpPingResult

private class PingProbe(private val candidate: RcpClient) {

    suspend fun ping(): RcpPingResult = candidate.ping()
}
