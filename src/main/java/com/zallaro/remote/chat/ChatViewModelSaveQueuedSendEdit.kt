/*
 * Writes edited text and attachments into the QUEUED send with the edit's clientId. It reports
 * through the shared boolean ref whether any entry was changed.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment
import kotlin.jvm.internal.Ref

internal class ChatViewModelSaveQueuedSendEdit(val edit: QueuedSendEdit, val updated: Ref.BooleanRef, val submittedText: String, val attachments: List<OutgoingAttachment>) : (List<PendingSend>) -> List<PendingSend> {
	override fun invoke(sends: List<PendingSend>): List<PendingSend> =
		sends.map { send ->
			if (send.clientId != edit.clientId || send.state != PendingSendState.QUEUED) send
			else {
				// Only ever set to true here, so if it is still false after the call, no QUEUED
				// send with that clientId was found.
				updated.element = true
				send.copy(
					text = submittedText,
					attachments = attachments,
				)
			}
		}
}
