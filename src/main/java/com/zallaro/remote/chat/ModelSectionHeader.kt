/*
 * Renders the model section's gap and title; the title text depends on whether a selected model
 * title was passed.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.ModelSectionHeader(
    selectedModelTitle: String?,
) {
    ChatSettingsSectionGap()
    ChatSettingsSectionTitle(
        if (selectedModelTitle == null) "模型" else "可用模型",
    )
}
