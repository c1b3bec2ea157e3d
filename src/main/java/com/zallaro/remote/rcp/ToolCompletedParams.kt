/*
 * Serializable payload reporting a completed tool call by session and call IDs; result and display
 * default to null when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolCompletedParams(
    val sessionId: String,
    val callId: String,
    val toolName: String,
    val result: String? = null,
    val display: RcpToolDisplayProjection? = null,
)
