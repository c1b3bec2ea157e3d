package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

// Chat status row shown in place of the navigation title, the top status bar
// with its retry action, and the text helper they share.
@Composable
fun ChatNavigationStatus(
    presentation: ChatTopStatusPresentation,
) {
    // Fails with IllegalArgumentException when chatStatusUsesNavigationTitle rejects the kind, so
    // those statuses have to be shown in ChatTopStatusBar instead.
    require(chatStatusUsesNavigationTitle(presentation.kind)) {
        "persistent chat status cannot replace the navigation title"
    }
    val c = DimTheme.colors
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Every kind other than RECOVERED shows the spinner here.
        if (presentation.kind == ChatTopStatusKind.RECOVERED) {
            DimIcon(DimIcons.check, c.success, size = 18.dp)
        } else {
            DimSpinner(size = 14.dp, color = c.mutedForeground)
        }
        Spacer(Modifier.width(DimTheme.spacing.sm))
        DimText(
            text = chatTopStatusText(presentation),
            style = DimTheme.type.caption,
            color = if (presentation.kind == ChatTopStatusKind.RECOVERED) c.success else c.mutedForeground,
            maxLines = 1,
        )
    }
}

@Composable
private fun chatTopStatusText(presentation: ChatTopStatusPresentation): String = when (presentation.kind) {
    ChatTopStatusKind.SYNCING -> mobileString("remote.syncingLatestMessages")
    ChatTopStatusKind.RECOVERING -> mobileString("remote.recoveryInProgress")
    ChatTopStatusKind.RECOVERED -> mobileString("remote.recoverySucceeded")
    ChatTopStatusKind.OFFLINE -> mobileString("remote.offlineBannerTitle")
    ChatTopStatusKind.READ_ONLY -> localizeUiText("会话已结束 · 只读")
    // ERROR is the only kind whose text comes from the caller, and a null message throws here. The
    // when has no else, so every new kind needs its own branch.
    ChatTopStatusKind.ERROR -> requireNotNull(presentation.message) {
        "error status requires message"
    }
}

@Composable
private fun ChatTopStatusBar(
    presentation: ChatTopStatusPresentation,
    onRetry: () -> Unit,
) {
    val c = DimTheme.colors
    val isError = presentation.kind == ChatTopStatusKind.ERROR
    val isRecovered = presentation.kind == ChatTopStatusKind.RECOVERED
    val text = chatTopStatusText(presentation)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isError) c.destructive.copy(alpha = 0.10f) else c.surfaceAlt)
            .semantics {
                // Assertive interrupts the screen reader so errors are read at once. Other
                // statuses wait their turn.
                liveRegion = if (isError) LiveRegionMode.Assertive else LiveRegionMode.Polite
            }
            .heightIn(min = 44.dp)
            .padding(horizontal = DimTheme.spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // OFFLINE, READ_ONLY and ERROR get no leading icon, so their text starts at the padding
        // edge.
        if (presentation.kind == ChatTopStatusKind.SYNCING || presentation.kind == ChatTopStatusKind.RECOVERING) {
            DimSpinner(size = 14.dp, color = c.mutedForeground)
            Spacer(Modifier.width(DimTheme.spacing.sm))
        } else if (isRecovered) {
            DimIcon(DimIcons.check, c.success, size = 18.dp)
            Spacer(Modifier.width(DimTheme.spacing.sm))
        }
        DimText(
            text = text,
            style = DimTheme.type.caption,
            color = if (isError) c.destructive else if (isRecovered) c.success else c.mutedForeground,
            modifier = Modifier.weight(1f),
            maxLines = 2,
        )
        // Retry depends only on retryAvailable, not on the kind.
        if (presentation.retryAvailable) {
            Spacer(Modifier.width(DimTheme.spacing.sm))
            // Clip comes before clickable so the ripple stays inside the rounded shape. Padding
            // comes after it so the padded area is also tappable.
            DimText(
                localizeUiText("重试"),
                style = DimTheme.type.label,
                color = c.primary,
                modifier = Modifier
                    .clip(DimTheme.shapes.md)
                    .clickable(onClick = onRetry)
                    .padding(horizontal = DimTheme.spacing.sm, vertical = DimTheme.spacing.sm),
            )
        }
    }
}
