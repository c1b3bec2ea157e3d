/*
 * Holds immutable chat settings screen state: visibility, loading, the selected mode, model and
 * tuning values, the goal text, and available model providers.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RemoteModelProvider

data class ChatSettingsUiState(
    val visible: Boolean = false,
    val loading: Boolean = false,
    val savingKey: String? = null,
    val currentModeId: String? = null,
    val toolApprovalMode: String? = null,
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val serviceTier: String? = null,
    val goalObjective: String = "",
    val providers: List<RemoteModelProvider> = emptyList()
)
