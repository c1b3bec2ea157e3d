/*
 * Serializable notice that a tool call started in a session; toolInput and display default to null
 * when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ToolStartedParams(
    val sessionId: String,
    val callId: String,
    val toolName: String,
    val toolInput: String? = null,
    val display: RcpToolDisplayProjection? = null,
)
