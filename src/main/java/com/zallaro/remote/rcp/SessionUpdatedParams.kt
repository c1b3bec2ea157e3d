/*
 * Serializable session-update payload: sessionId is required, and the other fields default to null
 * when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionUpdatedParams(
    val sessionId: String,
    val title: String? = null,
    val updatedAt: String? = null,
    val lifecycle: String? = null
)
