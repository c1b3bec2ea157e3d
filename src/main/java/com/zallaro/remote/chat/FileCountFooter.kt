/*
 * Renders a muted footer line showing how many file entries are listed against the overall total.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.ui.components.DimText

/**
 * The two counts come from separate sources, so they can differ.
 */
internal class FileCountFooter(private val files: List<RcpFileHistoryEntry>, private val totalFileCount: Long) : @Composable (LazyItemScope) -> Unit {
    /**
     * With 50 entries in files and a total of 120, the text reads "已显示 50 / 120".
     */
    @Composable override fun invoke(scope: LazyItemScope) = DimText(
        text = "已显示 ${files.size} / $totalFileCount",
        style = com.zallaro.remote.ui.theme.DimTheme.type.body,
        color = com.zallaro.remote.ui.theme.DimTheme.colors.mutedForeground,
        modifier = Modifier.padding(horizontal = com.zallaro.remote.ui.theme.DimTheme.spacing.md, vertical = com.zallaro.remote.ui.theme.DimTheme.spacing.sm),
    )
}
