/*
 * Renders the current-model section of the settings list as a gap, a section title and one choice
 * row for the selected model.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ChatSettingsCurrentModelItem(private val selectedModelTitle: String, private val selectedModelSubtitle: String, private val settingsEnabled: Boolean) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        ChatSettingsSectionGap()
        ChatSettingsSectionTitle("当前模型")
        ChatSettingsGroup {
            // The row is always marked selected and never saving, and its click does nothing, so
            // it only displays the model.
            ChatSettingChoiceRow(
                title = selectedModelTitle,
                subtitle = selectedModelSubtitle,
                selected = true,
                saving = false,
                enabled = settingsEnabled,
                onClick = {},
            )
        }
    }
}
