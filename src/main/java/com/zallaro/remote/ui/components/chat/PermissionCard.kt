/*
 * Renders a permission prompt in the chat: a warning-tinted header, the requested tool's name and
 * input, an optional reason, then two buttons. The composable keeps no state of its own and only
 * forwards taps to the caller's onApprove and onDeny lambdas, so what a decision does, including
 * removing the card, is up to the caller.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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

import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/** 权限请求卡:警告标题 + 工具名/输入/原因 + 批准/拒绝 DimButton. */
@Composable
fun PermissionCard(
    toolName: String,
    toolInput: String,
    reason: String?,
    onApprove: () -> Unit,
    onDeny: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // All colours come from the current DimTheme, and the warning colour links the header icon and
    // header text.
    val c = DimTheme.colors
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(DimTheme.shapes.lg)
            .background(c.surface)
            .padding(DimTheme.spacing.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimIcon(
                icon = DimIcons.shieldAlert,
                tint = c.warning,
                size = 16.dp,
            )
            // The gap is xs spacing plus 2dp, slightly wider than the plain xs gap used between
            // the tool name and its input below.
            Spacer(Modifier.width(DimTheme.spacing.xs + 2.dp))
            DimText(
                text = "\u9700\u8981\u6388\u6743",
                style = DimTheme.type.label,
                color = c.warning,
            )
        }
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(text = toolName, style = DimTheme.type.label, color = c.foreground)
        Spacer(Modifier.height(DimTheme.spacing.xs))
        // The tool input uses the monospace style, and this call passes no line limit.
        DimText(text = toolInput, style = DimTheme.type.mono, color = c.foreground)
        // When reason is null, both its text and the spacer above it are skipped, so the gap
        // before the buttons stays md either way.
        if (reason != null) {
            Spacer(Modifier.height(DimTheme.spacing.sm))
            DimText(text = reason, style = DimTheme.type.caption, color = c.mutedForeground)
        }
        Spacer(Modifier.height(DimTheme.spacing.md))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Approve sits to the left of Deny, and each button only invokes its matching
            // callback.
            DimButton(text = "Approve", variant = DimButtonVariant.Primary, onClick = onApprove)
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "Deny",
                variant = DimButtonVariant.DestructiveGhost,
                onClick = onDeny,
            )
        }
    }
}
