package com.zallaro.remote.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.StatusDot
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// 顶层项目列表行。
@Composable
fun ProjectRow(ui: RemoteProjectUi, onClick: () -> Unit) {
    val c = DimTheme.colors
    val activity = ui.activityLabel()
    val isDefault = isBuiltinProject(ui)
    val useWorkingSpinner = ui.showWorkingSpinner()
    val userNeedsAttention = ui.requiresUserAction()

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The working spinner wins over the attention dot, so a row that is both working and needs
        // action shows only the spinner. With neither, no leading gap is added and the icon starts
        // at the row padding.
        if (useWorkingSpinner) {
            DimSpinner(size = 14.dp)
            androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        } else if (userNeedsAttention) {
            StatusDot(color = c.primary, size = 8.dp)
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        }
        DimIcon(if (isDefault) DimIcons.home else DimIcons.folder, tint = c.foreground, size = 20.dp)
        androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column only the width left after the fixed items, so a long
        // title ellipsizes instead of pushing out the activity text and chevron.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            DimText(ui.displayTitle(), style = DimTheme.type.body, color = c.foreground, maxLines = 1, overflow = TextOverflow.Ellipsis)
            androidx.compose.foundation.layout.Spacer(Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                DimText(ui.statusLabel(), style = DimTheme.type.caption, color = c.mutedForeground, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // 中文备注：有活动徽标时显示在状态文字之后。
                ui.activityBadgeLabel()?.let { badge ->
                    androidx.compose.foundation.layout.Spacer(Modifier.width(6.dp))
                    RemoteStatusBadge(badge)
                }
            }
        }
        // A blank or whitespace-only activity label drops both the text and its gap.
        if (activity.isNotBlank()) {
            androidx.compose.foundation.layout.Spacer(Modifier.width(12.dp))
            DimText(activity, style = DimTheme.type.caption, color = c.mutedForeground, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        androidx.compose.foundation.layout.Spacer(Modifier.width(10.dp))
        DimIcon(DimIcons.chevronRight, tint = c.mutedForeground, size = 18.dp)
    }
}

@Composable
private fun RemoteStatusBadge(text: String) {
    val c = DimTheme.colors
    // Only the exact badge text "新内容" is replaced by the localized newContentBadge string; any
    // other badge text is shown unchanged.
    val labelText = if (text == "新内容") mobileString("remote.newContentBadge") else text
    // The clip comes before the background so the 12% info tint fills only the pill shape.
    DimText(
        labelText,
        style = DimTheme.type.caption,
        color = c.info,
        modifier = Modifier
            .clip(DimTheme.shapes.full)
            .background(c.info.copy(alpha = 0.12f))
            .padding(horizontal = 7.dp, vertical = 2.dp),
        maxLines = 1,
    )
}
