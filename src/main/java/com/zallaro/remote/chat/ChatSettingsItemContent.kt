/*
 * Draws one model row of a provider group in the chat settings list: the item at the index is read
 * as a model, marked selected or saving from the settings state, and clicks go through
 * ChatSettingsModelClick.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.ui.theme.DimTheme

internal class ChatSettingsItemContent(
    private val items: List<Any?>,
    private val group: ChatModelGroup,
    private val state: ChatSettingsUiState,
    private val settingsEnabled: Boolean,
    private val onModel: (String, String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // An unchecked cast, so any item that is not a RemoteModelDescriptor throws
        // ClassCastException here.
        val model = item as RemoteModelDescriptor
        // Both ids must match, since one model id can appear under several providers.
        val selected =
            group.provider.id == state.selectedProviderId && model.id == state.selectedModelId
        // Same format as ChatSettingsModelKey, e.g. provider "p" and model "m" give "model:p/m",
        // which is compared with state.savingKey.
        val savingKey = "model:${group.provider.id}/${model.id}"
        // The row is clipped before the background is drawn, so the surface colour takes the group
        // shape chosen from index and group.models.size.
        ChatSettingChoiceRow(
            title = model.displayLabel(),
            subtitle = model.id,
            selected = selected,
            saving = state.savingKey == savingKey,
            enabled = settingsEnabled,
            onClick = ChatSettingsModelClick(onModel, group, model),
            modifier =
                Modifier
                    .clip(
                        chatSettingsGroupItemShape(
                            index = index,
                            count = group.models.size,
                        ),
                    )
                    .background(DimTheme.colors.surface),
        )
    }
}
