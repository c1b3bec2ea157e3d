package com.zallaro.remote.chat

import androidx.compose.foundation.background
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
import com.zallaro.remote.ui.components.DimDialog
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

@Composable
internal fun FullAccessPermissionDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = DimTheme.colors
    // Both outside dismissal and the cancel button call onDismiss, so onConfirm runs only from the
    // confirm button.
    DimDialog(onDismiss = onDismiss) {
        DimText(
            text = "开启完全访问权限",
            style = DimTheme.type.title,
            color = colors.foreground,
        )
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            text = "开启后，工具会自动执行，包括文件修改和外部命令。",
            style = DimTheme.type.body,
            color = colors.mutedForeground,
        )
        Spacer(Modifier.height(DimTheme.spacing.xl))
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            // Both buttons use weight 1f, so they split the width left after the spacer equally.
            DimButton(
                text = "取消",
                variant = DimButtonVariant.Ghost,
                modifier = Modifier.weight(1f),
                onClick = onDismiss,
            )
            Spacer(Modifier.width(DimTheme.spacing.sm))
            DimButton(
                text = "确认开启",
                variant = DimButtonVariant.Primary,
                modifier = Modifier.weight(1f),
                onClick = onConfirm,
            )
        }
    }
}

@Composable
private fun OfflineChatComposerNotice() {
    val colors = DimTheme.colors
    // Modifier order matters here. The first padding is an outer margin outside the clipped
    // surface, and the last padding insets the content inside it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DimTheme.spacing.md, vertical = DimTheme.spacing.sm)
            .clip(DimTheme.shapes.md)
            .background(colors.surface)
            .padding(DimTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DimIcon(
            icon = DimIcons.monitorOff,
            tint = colors.mutedForeground,
            size = 18.dp,
        )
        Spacer(Modifier.width(DimTheme.spacing.sm))
        // Weight 1f gives the text whatever width remains after the icon and spacer, so long text
        // wraps instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            DimText(
                text = mobileString("remote.offlineBannerTitle"),
                style = DimTheme.type.label,
                color = colors.foreground,
            )
            Spacer(Modifier.height(2.dp))
            DimText(
                text = mobileString("remote.offlineChatDescription"),
                style = DimTheme.type.caption,
                color = colors.mutedForeground,
            )
        }
    }
}

/**
 * The when has no else branch, so adding a ChatTopStatusKind value fails to compile until it is
 * placed in one of these two groups. Only the three sync and recovery states return true.
 */
internal fun chatStatusUsesNavigationTitle(kind: ChatTopStatusKind): Boolean {
    return when (kind) {
        ChatTopStatusKind.SYNCING,
        ChatTopStatusKind.RECOVERING,
        ChatTopStatusKind.RECOVERED,
        -> true
        ChatTopStatusKind.OFFLINE,
        ChatTopStatusKind.READ_ONLY,
        ChatTopStatusKind.ERROR,
        -> false
    }
}
