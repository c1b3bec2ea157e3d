/*
 * Serializable wrapper carrying a single required session identifier string for
 * kotlinx.serialization.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionCancelParams(
    val sessionId: String,
)
