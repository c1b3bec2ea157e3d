package com.zallaro.remote.chat

/**
 * Identifies one chat session's pending-send queue. [endpointId] is part of
 * equality, so two scopes are never the same merely because [computerId] and
 * [projectId] collide.
 */
data class PendingSendScope(
    val computerId: String?,
    val projectId: String?,
    val endpointId: String,
    val sessionId: String,
)
