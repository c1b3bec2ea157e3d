/*
 * Renders the mode section of the settings list with one choice row per option from
 * chatModeOptions(). Tapping a row passes that option's id to onMode.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatSettingsModeItem(private val state: ChatSettingsUiState, private val settingsEnabled: Boolean, private val onMode: (String) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ChatSettingsSectionTitle("模式")
        ChatSettingsGroup {
            // A row is selected when its id equals currentModeId, and it shows saving while
            // savingKey is "mode:" plus its id; for example, id x matches "mode:x".
            chatModeOptions().forEach { option ->
                ChatSettingChoiceRow(
                    title = option.label,
                    subtitle = option.subtitle,
                    selected = state.currentModeId == option.id,
                    saving = state.savingKey == "mode:${option.id}",
                    enabled = settingsEnabled,
                    onClick = { onMode(option.id) },
                )
            }
        }
    }
}
