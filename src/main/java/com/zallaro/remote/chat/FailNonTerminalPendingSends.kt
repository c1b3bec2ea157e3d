/*
 * Marks queued and steering sends failed and leaves sending, sent and failed sends as they are;
 * the exhaustive when makes any added state fail to compile until handled.
 */
package com.zallaro.remote.chat

internal object FailNonTerminalPendingSends : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>) =
        sends.map { send ->
            when (send.state) {
                PendingSendState.QUEUED,
                PendingSendState.STEERING -> send.copy(state = PendingSendState.FAILED)
                PendingSendState.SENDING,
                PendingSendState.SENT,
                PendingSendState.FAILED -> send
            }
        }
}
