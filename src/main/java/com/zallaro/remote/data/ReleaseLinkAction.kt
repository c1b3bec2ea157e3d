/*
 * Invoking it calls release on the held reconnect connection.
 */
package com.zallaro.remote.data

private class ReleaseLinkAction(private val connection: RemoteTicketReconnectConnection) {

    suspend operator fun invoke(computerId: String) {
        connection.release()
    }
}
