/*
 * Drops only entries that both match clientId and are QUEUED; a match in another state is kept.
 */
package com.zallaro.remote.chat

internal class ChatViewModelRemoveQueuedSend(val clientId: String) : (List<PendingSend>) -> List<PendingSend> {
	override fun invoke(sends: List<PendingSend>): List<PendingSend> =
		sends.filter { !(it.clientId == clientId && it.state == PendingSendState.QUEUED) }
}
