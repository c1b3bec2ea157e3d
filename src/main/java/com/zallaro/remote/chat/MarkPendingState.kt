/*
 * Sets the given state on every send with a matching clientId, whatever its prior state.
 */
package com.zallaro.remote.chat

internal class MarkPendingState(
    private val clientId: String,
    private val state: PendingSendState
) : (List<PendingSend>) -> List<PendingSend> {
    override fun invoke(sends: List<PendingSend>) =
        sends.map { if (it.clientId == clientId) it.copy(state = state) else it }
}
