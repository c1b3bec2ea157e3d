/*
 * Maps an attachment to its name, shaped to fit a joinToString transform.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment

internal class ChatViewModelSaveQueuedSendEditSubmittedText : (OutgoingAttachment) -> CharSequence {
	override fun invoke(it: OutgoingAttachment): CharSequence = it.name
}
