/*
 * Builds a list update that turns every pending send whose client id matches into a steer in the
 * steering state. All other sends pass through unchanged, and their order is kept.
 */
package com.zallaro.remote.chat

internal class SteerQueuedSendTransform(
    private val clientId: String,
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(current: List<PendingSend>): List<PendingSend> =
        current.map { send ->
            if (send.clientId == clientId) {
                send.copy(
                    intent = PendingSendIntent.STEER,
                    state = PendingSendState.STEERING,
                )
            } else {
                send
            }
        }
}
