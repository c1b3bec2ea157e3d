/*
 * Serializable payload for a permission request on a tool; fields left out take their declared
 * defaults when decoded.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
public data class PermissionRequestedParams(
    val sessionId: String,
    val requestId: String,
    val toolName: String,
    val toolInput: String? = null,
    val reason: String? = null,
    val options: List<PermissionOption> = defaultPermissionOptions(),
)
