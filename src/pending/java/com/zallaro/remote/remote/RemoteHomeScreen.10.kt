package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
private fun MachineFilterChip(ui: RemoteDeviceUi, selected: Boolean, onClick: () -> Unit) {
    val c = DimTheme.colors
    // Remembered so the same source survives recomposition, and shared with clickable below so the
    // pressed state reflects real touches on this chip.
    val inter = remember { MutableInteractionSource() }
    val pressed by inter.collectIsPressedAsState()
    val fg = if (selected) c.foreground else c.mutedForeground
    // Pressed state takes precedence over the selected background.
    val bg = if (pressed) c.surfaceAlt else if (selected) c.surface else Color.Transparent
    // A blank name falls back to a placeholder, used for both the visible label and the
    // accessibility label.
    val name = ui.name.ifBlank { "未命名机器" }
    val accessibilityLabel = mobileString("remote.deviceA11yLabel", name, localizeUiText(if (ui.online) "在线" else "离线"))
    Row(
        modifier = Modifier
            .clip(DimTheme.shapes.full)
            .background(bg)
            .clickable(interactionSource = inter, indication = null, onClick = onClick)
            .semantics {
                // Name and online status are merged into one spoken label, and the selected flag
                // is exposed because the check mark is visual only.
                contentDescription = accessibilityLabel
                this.selected = selected
            }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        StatusDot(color = if (ui.online) c.success else c.mutedForeground, size = 8.dp)
        Spacer(Modifier.width(8.dp))
        DimIcon(DimIcons.monitor, tint = fg, size = 16.dp)
        Spacer(Modifier.width(8.dp))
        Column {
            DimText(name, DimTheme.type.label, fg, maxLines = 1, overflow = TextOverflow.Ellipsis)
            DimText(if (ui.online) "在线" else "离线", DimTheme.type.caption, c.mutedForeground, maxLines = 1)
        }
        // The spacer sits inside the branch so an unselected chip has no trailing gap.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            DimIcon(DimIcons.check, tint = c.foreground, size = 14.dp)
        }
    }
}

@Composable
private fun SessionsHeader() {
    DimText(
        "会话",
        DimTheme.type.caption,
        DimTheme.colors.mutedForeground,
        Modifier.padding(start = 16.dp, bottom = 8.dp),
        maxLines = 1
    )
}
