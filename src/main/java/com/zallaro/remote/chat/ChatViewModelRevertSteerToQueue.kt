/*
 * Matches on clientId as well as state. Entries are changed in place with copy, so list order and
 * the other fields of each entry stay as they were.
 */
package com.zallaro.remote.chat

/**
 * Only STEERING entries revert to QUEUED follow-ups.
 */
internal class ChatViewModelRevertSteerToQueue(val clientId: String) : (List<PendingSend>) -> List<PendingSend> {
	override fun invoke(sends: List<PendingSend>): List<PendingSend> =
		sends.map { send ->
			if (send.clientId != clientId || send.state != PendingSendState.STEERING) send
			else send.copy(
				intent = PendingSendIntent.FOLLOW_UP,
				state = PendingSendState.QUEUED,
			)
		}
}
