/*
 * Asks the held RcpClient to connect using a remote ticket.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient

private class ConnectWithRemoteTicketAction(private val candidate: RcpClient) {

    suspend fun run() {
        candidate.connectWithRemoteTicket()
    }
}
