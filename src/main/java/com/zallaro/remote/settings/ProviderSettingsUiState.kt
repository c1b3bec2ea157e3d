/*
 * Immutable provider-settings screen state: the computer choices and selection, the load phase,
 * the latest snapshot, the ids of providers with mutations or refreshes in flight, and a one-shot
 * notice.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.rcp.ProviderSettingsSnapshot

data class ProviderSettingsUiState(
    val computers: List<ProviderComputerOption> = emptyList(),
    val selectedComputerId: String? = null,
    val phase: ProviderSettingsPhase = ProviderSettingsPhase.SelectComputer,
    val snapshot: ProviderSettingsSnapshot? = null,
    val pendingProviderIds: Set<String> = emptySet(),
    val refreshingProviderIds: Set<String> = emptySet(),
    val notice: String? = null,
)
