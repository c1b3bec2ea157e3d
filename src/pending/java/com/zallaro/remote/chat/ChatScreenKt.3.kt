@file:JvmName("ChatScreenKt")

package com.zallaro.remote.chat

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun ChatSettingsBody(
    state: ChatSettingsUiState,
    connected: Boolean,
    waitingForConnection: Boolean,
    onRetry: () -> Unit,
    onMode: (String) -> Unit,
    onPermission: (String) -> Unit,
    onModel: (String, String) -> Unit,
    onReasoning: (String, String) -> Unit,
    onServiceTier: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Any one known setting or a non-empty provider list is enough to show the settings list.
    val hasParameterSelection = state.currentModeId != null ||
        state.toolApprovalMode != null ||
        state.selectedModelId != null ||
        state.providers.isNotEmpty()
    // Any save in flight (non-null savingKey) or a lost connection disables every control, so only
    // one change is sent at a time.
    val settingsEnabled = connected && state.savingKey == null
    val modelGroups = modelGroups(state)
    // Matching needs both provider id and model id, so the same model id under another provider is
    // never picked as the selection.
    val selectedChatModel = modelGroups
        .flatMap { group -> group.models.map { model -> ChatModelOption(group.provider, model) } }
        .firstOrNull { it.provider.id == state.selectedProviderId && it.model.id == state.selectedModelId }
    val selectedModel = selectedChatModel?.model
    val activeModelId = state.selectedModelId
    // If the selected model is not among the listed groups, the raw ids are shown instead, so a
    // title still appears.
    val selectedModelLabel = selectedModel?.displayLabel() ?: state.selectedModelId
    val selectedModelProviderLabel = selectedChatModel?.provider?.displayLabel() ?: state.selectedProviderId
    val reasoningOptions = remoteReasoningOptions(selectedModel?.reasoning)
    val selectedReasoningEffort = remoteResolvedReasoningSelection(selectedModel?.reasoning, state.reasoningEffort)
    // An unsupported or absent service tier gives an empty list, which hides the service tier row.
    val serviceTierOptions = selectedModel?.serviceTier
        ?.takeIf { it.supported }
        ?.options
        .orEmpty()

    LazyColumn(
        modifier = modifier.navigationBarsPadding(),
        contentPadding = PaddingValues(
            horizontal = DimTheme.spacing.lg,
            vertical = DimTheme.spacing.lg,
        ),
    ) {
        // Branch order matters: loading wins, and the unavailable state is shown only once no
        // connection is pending.
        when {
            // Without any known settings, a pending connection still counts as loading.
            state.loading || (!hasParameterSelection && waitingForConnection) -> {
                item("loading") {
                    loadingContent()
                }
            }

            !hasParameterSelection -> {
                item("unavailable") {
                    unavailableContent(connected = connected, onRetry = onRetry)
                }
            }

            else -> {
                item("mode") {
                    modeContent(state, settingsEnabled, onMode)
                }
                val selectedModelTitle = selectedModelLabel
                // The rows for the current model, reasoning and service tier are shown only while
                // a model id is selected.
                if (selectedModelTitle != null && activeModelId != null) {
                    item("current-model") {
                        currentModelContent(
                            selectedModelLabel = selectedModelTitle,
                            selectedModelProviderLabel = selectedModelProviderLabel,
                            settingsEnabled = settingsEnabled,
                        )
                    }
                    item("reasoning") {
                        reasoningContent(
                            reasoningOptions = reasoningOptions,
                            selectedReasoningEffort = selectedReasoningEffort,
                            settingsEnabled = settingsEnabled,
                            onReasoning = onReasoning,
                            state = state,
                            activeModelId = activeModelId,
                        )
                    }
                    if (serviceTierOptions.isNotEmpty()) {
                        item("service-tier") {
                            serviceTierContent(
                                serviceTierOptions = serviceTierOptions,
                                settingsEnabled = settingsEnabled,
                                onServiceTier = onServiceTier,
                                state = state,
                                activeModelId = activeModelId,
                            )
                        }
                    }
                }
                item("permission") {
                    permissionContent(state, settingsEnabled, onPermission)
                }
                item("model-title") {
                    modelTitleContent(selectedModelLabel)
                }
                if (modelGroups.isEmpty()) {
                    item("model-empty") {
                        emptyModelsContent()
                    }
                } else {
                    modelGroups.forEachIndexed { groupIndex, group ->
                        item("provider-title:${group.provider.id}") {
                            providerTitleContent(groupIndex, group)
                        }
                        // Model keys share the list's key space with the fixed item keys and the
                        // provider headers, so they must not repeat any of them.
                        itemsIndexed(
                            items = group.models,
                            key = { modelIndex, model -> group.modelKey(modelIndex, model) },
                        ) { modelIndex, model ->
                            modelRowContent(
                                group = group,
                                modelIndex = modelIndex,
                                model = model,
                                state = state,
                                settingsEnabled = settingsEnabled,
                                onModel = onModel,
                            )
                        }
                    }
                }
            }
        }
    }
}
