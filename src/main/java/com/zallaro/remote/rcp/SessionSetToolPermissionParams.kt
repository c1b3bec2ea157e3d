/*
 * Serializable parameters setting a session's toolApprovalMode, which is held as a free-form
 * string.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetToolPermissionParams(
    val sessionId: String,
    val toolApprovalMode: String,
)
