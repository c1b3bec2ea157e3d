/*
 * Holds serializable parameters for listing models; every field is optional, and refresh defaults
 * to false.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class ModelListParams(
    val sessionId: String? = null,
    val projectId: String? = null,
    val endpointId: String? = null,
    val workspaceRootHash: String? = null,
    val refresh: Boolean = false,
)
