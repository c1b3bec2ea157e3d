package com.zallaro.remote.chat

/**
 * Matching entries in any state become QUEUED follow-ups.
 */
internal class ChatViewModelRetrySend(val clientId: String) : (List<PendingSend>) -> List<PendingSend> {
	override fun invoke(sends: List<PendingSend>): List<PendingSend> =
		sends.map { send ->
			if (send.clientId != clientId) send
			else send.copy(
				intent = PendingSendIntent.FOLLOW_UP,
				state = PendingSendState.QUEUED,
			)
		}
}
