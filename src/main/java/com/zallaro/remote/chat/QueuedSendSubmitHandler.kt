package com.zallaro.remote.chat

import androidx.compose.runtime.State
import com.zallaro.remote.rcp.OutgoingAttachment

internal class QueuedSendSubmitHandler(
    private val viewModel: ChatViewModel,
    private val queuedSendEdit: State<QueuedSendEdit?>,
) : (String, List<OutgoingAttachment>) -> Boolean {
    // While a queued send is being edited, submitting saves the edit instead of sending.
    override fun invoke(text: String, attachments: List<OutgoingAttachment>): Boolean {
        return if (queuedSendEdit.value != null) {
            // The handler's result is whatever saveQueuedSendEdit returns.
            viewModel.saveQueuedSendEdit(text, attachments)
        } else {
            viewModel.sendMessage(text, attachments)
            // A plain send always reports true here, whatever sendMessage does.
            true
        }
    }
}
