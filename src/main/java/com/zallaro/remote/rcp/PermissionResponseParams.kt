/*
 * Serializable reply to a session's permission request; remember defaults to false.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class PermissionResponseParams(
    val sessionId: String,
    val requestId: String,
    val decision: String,
    val remember: Boolean = false
)
