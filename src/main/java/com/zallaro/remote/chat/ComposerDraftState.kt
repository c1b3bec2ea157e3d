/*
 * Holds the composer's text and attachments as Compose state, plus a random UUID client message
 * id. clearAfterCreation empties both and issues a new id.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zallaro.remote.rcp.OutgoingAttachment
import java.util.UUID

class ComposerDraftState {
    val text = mutableStateOf("")
    val attachments = mutableStateOf<List<OutgoingAttachment>>(emptyList())
    /**
     * The private setter means only clearAfterCreation can replace this id.
     */
    var clientMessageId by mutableStateOf(UUID.randomUUID().toString())
        private set

    fun clearAfterCreation() {
        text.value = ""
        attachments.value = emptyList()
        clientMessageId = UUID.randomUUID().toString()
    }
}
