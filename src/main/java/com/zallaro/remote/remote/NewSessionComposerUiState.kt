/*
 * Immutable state for composing a new remote session; every field has a default, so an empty
 * constructor gives a fresh form.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.chat.ComposerDraftState
import com.zallaro.remote.rcp.RemoteModelProvider

data class NewSessionComposerUiState(
    val draft: ComposerDraftState = ComposerDraftState(),
    val loading: Boolean = false,
    val currentModeId: String = "agent",
    val toolApprovalMode: String = "normal",
    val goalObjective: String = "",
    val selectedProviderId: String? = null,
    val selectedModelId: String? = null,
    val reasoningEffort: String? = null,
    val providers: List<RemoteModelProvider> = emptyList(),
)
