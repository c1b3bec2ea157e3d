/*
 * Serializable payload sending a message, client message ID and optional attachments to one
 * session.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSteerParams(
    val sessionId: String,
    val message: String,
    val clientMessageId: String,
    val attachments: List<RemoteAttachmentRef> = emptyList(),
)
