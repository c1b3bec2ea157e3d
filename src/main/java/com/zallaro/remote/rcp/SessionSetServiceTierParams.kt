/*
 * Serializable parameters naming a session and model, with an optional service tier that decodes
 * as null when absent.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSetServiceTierParams(
    val sessionId: String,
    val modelId: String,
    val serviceTier: String? = null,
)
