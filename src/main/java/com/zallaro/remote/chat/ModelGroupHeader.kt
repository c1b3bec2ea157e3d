/*
 * Renders a provider group's header in a lazy list: a large spacer before each group after the
 * first, then the provider's display label as a title.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zallaro.remote.ui.theme.DimTheme

@Composable
fun LazyItemScope.ModelGroupHeader(
    groupIndex: Int,
    group: ChatModelGroup,
) {
    // Index 0 gets no spacer, so the list does not open with a gap.
    if (groupIndex > 0) {
        Spacer(Modifier.height(DimTheme.spacing.lg))
    }
    ChatSettingsProviderTitle(group.provider.displayLabel())
}
