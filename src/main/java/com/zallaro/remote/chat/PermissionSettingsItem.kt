/*
 * Renders the permission section as one choice row per option from toolPermissionOptions().
 * Tapping a row reports only that option's id through onPermission, so the caller applies the
 * change.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 权限设置 LazyColumn item。 */
@Composable
fun LazyItemScope.PermissionSettingsItem(
    state: ChatSettingsUiState,
    settingsEnabled: Boolean,
    onPermission: (mode: String) -> Unit,
) {
    ChatSettingsSectionGap()
    ChatSettingsSectionTitle("权限")
    ChatSettingsGroup {
        // A row is selected when its id equals state.toolApprovalMode. It shows saving while
        // savingKey is "permission:" plus its id; for example, id a gives "permission:a".
        toolPermissionOptions().forEach { option ->
            ChatSettingChoiceRow(
                title = option.label,
                subtitle = option.subtitle,
                selected = state.toolApprovalMode == option.id,
                saving = state.savingKey == "permission:${option.id}",
                enabled = settingsEnabled,
            ) { onPermission(option.id) }
        }
    }
}
