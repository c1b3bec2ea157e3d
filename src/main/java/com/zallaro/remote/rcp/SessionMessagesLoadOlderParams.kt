/*
 * Serializable parameter set with required session and message ids, plus optional endpoint,
 * project and limit that default to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionMessagesLoadOlderParams(
    val sessionId: String,
    val beforeMessageId: String,
    val endpointId: String? = null,
    val projectId: String? = null,
    val limit: Int? = null,
)
