package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText

/**
 * Prints filesOmitted as is, so zero or a negative count still renders literally.
 */
internal class FilesOmittedNote(private val filesOmitted: Int) : @Composable LazyItemScope.() -> Unit {
    /**
     * Full-width row with the warning colour at 8% alpha behind it. The icon is top-aligned so it
     * stays beside the first line when the text wraps.
     */
    @Composable override fun invoke(scope: LazyItemScope) = Row(
        modifier = Modifier.fillMaxWidth().background(com.zallaro.remote.ui.theme.DimTheme.colors.warning.copy(alpha = 0.08f)).padding(horizontal = com.zallaro.remote.ui.theme.DimTheme.spacing.md, vertical = com.zallaro.remote.ui.theme.DimTheme.spacing.sm),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(com.zallaro.remote.ui.theme.DimTheme.spacing.sm),
    ) {
        DimIcon(
            icon = com.zallaro.remote.ui.icons.DimIcons.shieldAlert,
            tint = com.zallaro.remote.ui.theme.DimTheme.colors.warning,
            size = 16.dp,
        )
        // weight(1f) gives the text the remaining width, so it wraps rather than pushing the icon
        // out.
        DimText(
            text = "还有 $filesOmitted 个文件不在移动端预览中",
            style = com.zallaro.remote.ui.theme.DimTheme.type.caption,
            color = com.zallaro.remote.ui.theme.DimTheme.colors.mutedForeground,
            modifier = Modifier.weight(1f),
        )
    }
}
