package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun ChatSettingsUnavailable(
    connected: Boolean,
    onRetry: () -> Unit,
) {
    val colors = DimTheme.colors
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = DimTheme.spacing.xl3),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        DimIcon(
            DimIcons.settings,
            colors.mutedForeground,
            size = 28.dp,
        )
        Spacer(Modifier.height(DimTheme.spacing.md))
        // The same icon is shown either way; only this headline tells a failed load apart from
        // having no connection.
        DimText(
            text = if (connected) "设置加载失败" else "当前未连接",
            style = DimTheme.type.headline,
            color = colors.foreground,
        )
        // Retry only makes sense when connected but the settings failed to load.
        if (connected) {
            Spacer(Modifier.height(DimTheme.spacing.lg))
            DimButton(text = "重试", variant = DimButtonVariant.Secondary, onClick = onRetry)
        }
    }
}

@Composable
private fun ChatSettingsGroup(
    content: @Composable () -> Unit,
) {
    // Clip comes before background so the surface colour is painted inside the rounded shape; with
    // the order reversed the fill would keep square corners.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(DimTheme.shapes.lg)
                .background(DimTheme.colors.surface),
    ) {
        content()
    }
}

@Composable
private fun ChatSettingsSectionTitle(
    title: String,
) {
    DimText(
        text = title,
        style = DimTheme.type.label,
        color = DimTheme.colors.mutedForeground,
    )
    // The title and its spacer are emitted as two separate children, so the caller must be a
    // Column for the small gap to fall below the title.
    Spacer(Modifier.height(DimTheme.spacing.xs))
}

@Composable
private fun ChatSettingsProviderTitle(
    title: String,
) {
    // Same layout as the section title, but in the foreground colour instead of the muted one.
    DimText(
        text = title,
        style = DimTheme.type.label,
        color = DimTheme.colors.foreground,
    )
    Spacer(Modifier.height(DimTheme.spacing.xs))
}

@Composable
private fun ChatSettingsSectionGap() {
    // Uses xl, wider than the xs gap under a title, so separate sections stay visually apart.
    Spacer(Modifier.height(DimTheme.spacing.xl))
}
