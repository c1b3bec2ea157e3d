/*
 * Replaces a pending send's remote id with the id from a steer-insert event, only for the matching
 * send while it is steering.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpEvent

internal class ApplySteerInserted(
    private val clientMessageId: String,
    private val event: RcpEvent
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>) =
        sends.map { send ->
            if (send.clientId == clientMessageId && send.state == PendingSendState.STEERING) {
                // The cast runs only when a send matches, so a list with no matching steering send
                // returns unchanged without reading the event.
                send.copy(remoteMessageId = (event as RcpEvent.SteerInserted).messageId)
            } else {
                send
            }
        }
}
