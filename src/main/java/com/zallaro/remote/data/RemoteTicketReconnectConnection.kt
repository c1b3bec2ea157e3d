/*
 * Bundles a reconnect ticket and key pair with a suspend release callback supplied by whoever
 * created it.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RemoteConnectionTicket
import com.zallaro.remote.rcp.RemoteManagerKeyPair

/** Ticket, keys, and connection release used by reconnect. */
internal class RemoteTicketReconnectConnection(
    val ticket: RemoteConnectionTicket,
    val keyPair: RemoteManagerKeyPair,
    private val releaseConnection: suspend (ticketId: String) -> Unit,
) {
    suspend fun release() {
        // Only the ticket id reaches the callback, not the key pair.
        releaseConnection(ticket.id)
    }
}
