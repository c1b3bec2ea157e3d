/*
 * Serializable payload giving a decision for the request named by sessionId and requestId.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
public data class PermissionResolvedParams(
    val sessionId: String,
    val requestId: String,
    val decision: String,
    val remember: Boolean? = null,
)
