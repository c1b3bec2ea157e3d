/*
 * Serializable parameter record where only sessionId is required; omitted optional fields decode
 * as null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionLoadParams(
    val sessionId: String,
    val endpointId: String? = null,
    val projectId: String? = null,
    val limit: Int? = null,
    val diagnosticId: String? = null,
)
