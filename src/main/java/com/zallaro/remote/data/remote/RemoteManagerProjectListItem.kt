/*
 * Holds one project entry from a remote manager's project list, decoded by kotlinx.serialization.
 */
package com.zallaro.remote.data.remote

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input, and runningSessionCount then becomes 0; any
 * other missing field fails decoding.
 */
@Serializable
data class RemoteManagerProjectListItem(
    val id: String,
    val computerId: String,
    val endpointId: String,
    val name: String,
    val rootLabel: String,
    val workspaceRootHash: String? = null,
    val projectKind: String? = null,
    val status: String,
    val sessionCount: Int,
    val runningSessionCount: Int = 0,
    val updatedAt: String? = null,
)
