/*
 * Serializable result with the same two fields as SessionSetToolPermissionParams: session id and
 * tool approval mode.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetToolPermissionResult(
    val sessionId: String,
    val toolApprovalMode: String,
)
