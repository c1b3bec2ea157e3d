/*
 * Holds a serializable summary of one session, where only id and updatedAt are required and every
 * other field is an optional string that defaults to null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates the serializer, so decoding input that lacks id or
 * updatedAt fails, while any other missing key just leaves its field null.
 */
@Serializable
data class SessionSummary(
    val id: String,
    val title: String? = null,
    val updatedAt: String,
    val lifecycle: String? = null,
    val executionStatus: String? = null,
    val activityAt: String? = null,
    val currentModeId: String? = null,
    val toolApprovalMode: String? = null,
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
    val preview: String? = null,
    val workspaceRootHash: String? = null,
    val rootLabel: String? = null,
    val projectLabel: String? = null,
    val projectKind: String? = null,
)
