/*
 * Serializable payload reporting a failed tool call by session and call IDs; error and display
 * default to null when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolFailedParams(
    val sessionId: String,
    val callId: String,
    val toolName: String,
    val error: String? = null,
    val display: RcpToolDisplayProjection? = null,
)
