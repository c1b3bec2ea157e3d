/*
 * Renders the Fast-mode section as one choice row per service-tier option. The "default" option
 * maps to a null tier, both when deciding selection and when reporting a tap through
 * onServiceTier.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Fast 模式设置 LazyColumn item。 */
@Composable
fun LazyItemScope.ServiceTierSettingsItem(
    serviceTierOptions: List<String>,
    state: ChatSettingsUiState,
    selectedModelId: String,
    settingsEnabled: Boolean,
    onServiceTier: (modelId: String, serviceTier: String?) -> Unit,
) {
    ChatSettingsSectionGap()
    ChatSettingsSectionTitle("Fast 模式")
    ChatSettingsGroup {
        // A null state.serviceTier selects only the "default" row. A stored value of the literal
        // string "default" matches no row. The saving key keeps the raw tier, so the default row
        // saves as "serviceTier:<model>/default".
        serviceTierOptions.forEach { tier ->
            // "default" 选项对应未设置的 service tier（null）
            ChatSettingChoiceRow(
                title = serviceTierLabel(tier),
                subtitle = tier,
                selected = (if (tier == "default") null else tier)
                    .let { selected -> state.serviceTier == selected || (state.serviceTier == null && tier == "default") },
                saving = state.savingKey == "serviceTier:$selectedModelId/$tier",
                enabled = settingsEnabled,
            ) { onServiceTier(selectedModelId, if (tier == "default") null else tier) }
        }
    }
}
