package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

/** Serializable projection of a remote manager session. */
@Serializable
data class RemoteManagerSessionProjection(
    val id: String,
    val projectId: String? = null,
    val endpointId: String,
    val title: String,
    val lifecycle: String,
    val executionStatus: String,
    val updatedAt: String,
    val workspaceRootHash: String? = null,
    val rootLabel: String? = null,
    val projectLabel: String? = null,
    val projectKind: String? = null,
    val activityAt: String? = null,
    val preview: String? = null,
)
