/*
 * Renders the reasoning-effort section for the selected model. It shows a muted notice when there
 * are no options, and otherwise one choice row per effort. Each tap passes the model id and effort
 * to onReasoning.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** 推理强度设置 LazyColumn item（当前模型不支持时显示占位提示）。 */
@Composable
fun LazyItemScope.ReasoningSettingsItem(
    reasoningOptions: List<String>,
    resolvedReasoningSelection: String?,
    state: ChatSettingsUiState,
    selectedModelId: String,
    settingsEnabled: Boolean,
    onReasoning: (modelId: String, effort: String) -> Unit,
) {
    ChatSettingsSectionGap()
    ChatSettingsSectionTitle("推理强度")
    // An empty option list is the only case that shows the notice; no rows are built then.
    if (reasoningOptions.isEmpty()) {
        ChatSettingsMutedBox("当前模型不支持调整推理强度")
    } else {
        ChatSettingsGroup {
            // Selection compares against resolvedReasoningSelection, so a null selection marks no
            // row. The saving key joins model id and effort; for example, model m with effort high
            // gives "reasoning:m/high".
            reasoningOptions.forEach { effort ->
                ChatSettingChoiceRow(
                    title = reasoningEffortLabel(effort),
                    subtitle = effort,
                    selected = resolvedReasoningSelection == effort,
                    saving = state.savingKey == "reasoning:$selectedModelId/$effort",
                    enabled = settingsEnabled,
                ) { onReasoning(selectedModelId, effort) }
            }
        }
    }
}
