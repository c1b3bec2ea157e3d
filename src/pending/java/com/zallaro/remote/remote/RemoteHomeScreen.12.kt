package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun RemoteOfflineBanner(
    title: String,
    detail: String,
    actionTitle: String?,
    onAction: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    val colors = DimTheme.colors
    // Clip comes before background so the fill takes the rounded shape, and padding comes after it
    // so the inset sits inside the surface.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.md)
            .background(colors.surface)
            .padding(DimTheme.spacing.md),
        verticalArrangement = Arrangement.spacedBy(DimTheme.spacing.sm)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            DimIcon(DimIcons.monitorOff, colors.mutedForeground, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // Weight gives the text the width left after the icon, so a long detail wraps inside
            // the banner instead of overflowing it.
            Column(Modifier.weight(1f)) {
                DimText(title, style = DimTheme.type.label, color = colors.foreground)
                Spacer(Modifier.height(2.dp))
                DimText(detail, style = DimTheme.type.caption, color = colors.mutedForeground)
            }
        }
        // The action link is only shown when both its title and handler are given.
        if (actionTitle != null && onAction != null) {
            // Clickable sits before padding, so the padded area is part of the tap target.
            DimText(
                actionTitle,
                style = DimTheme.type.label,
                color = colors.link,
                modifier = Modifier
                    .align(Alignment.End)
                    .clickable(onClick = onAction)
                    .padding(horizontal = 4.dp, vertical = 2.dp)
            )
        }
    }
}

@Composable
private fun BuiltinProjectSeparator() {
    // Padding comes before height, so the 0.5dp line is inset 16dp per side, with 16.5dp total
    // height.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .height(0.5.dp)
            .background(DimTheme.colors.border.copy(alpha = 0.28f))
    )
}
