/*
 * Moves every send with the given clientId to SENDING and records its anchorItemId; other sends,
 * and a list with no match, pass through unchanged.
 */
package com.zallaro.remote.chat

internal class MarkPendingSending(
    private val clientId: String,
    private val anchorItemId: String
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>) =
        sends.map { send ->
            if (send.clientId == clientId) {
                send.copy(state = PendingSendState.SENDING, anchorItemId = anchorItemId)
            } else {
                send
            }
        }
}
