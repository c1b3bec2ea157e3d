package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment

/**
 * Bundles a numeric id, draft text and attachments, with an openModelPicker flag defaulting to
 * true.
 */
internal data class ComposerDraftRecovery(
    val id: Long,
    val text: String,
    val attachments: List<OutgoingAttachment>,
    val openModelPicker: Boolean = true,
)
