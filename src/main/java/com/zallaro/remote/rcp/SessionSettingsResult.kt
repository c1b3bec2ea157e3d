/*
 * Serializable record of a session's mode and tool approval strings; the four nullable fields
 * default to null, so decoded input may omit them.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionSettingsResult(
    val sessionId: String,
    val currentModeId: String,
    val toolApprovalMode: String,
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
)
