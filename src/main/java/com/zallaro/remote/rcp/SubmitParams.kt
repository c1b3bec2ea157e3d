package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * [attachments] is optional and defaults to empty.
 */
@Serializable
data class SubmitParams(
    val sessionId: String,
    val message: String,
    /**
     * Optional sender-generated message id; `null` when not set.
     */
    val clientMessageId: String? = null,
    val attachments: List<RemoteAttachmentRef> = emptyList(),
)
