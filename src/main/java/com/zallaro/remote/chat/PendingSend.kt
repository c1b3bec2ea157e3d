package com.zallaro.remote.chat

import com.zallaro.remote.rcp.OutgoingAttachment

/**
 * A user message waiting to be sent, being sent, or already sent, together
 * with its attachments.
 */
data class PendingSend(
    val clientId: String,
    val text: String,
    val intent: PendingSendIntent = PendingSendIntent.FOLLOW_UP,
    val state: PendingSendState,
    val createdAt: String,
    val anchorItemId: String?,
    val attachments: List<OutgoingAttachment> = emptyList(),
    val remoteMessageId: String? = null,
    /** The scope (endpoint + session) this row belongs to, if recorded. */
    val route: PendingSendScope? = null,
)
