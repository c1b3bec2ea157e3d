package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import androidx.compose.foundation.shape.CircleShape

// Stands in for the chat content while it loads, is offline, read-only, failed or empty.
@Composable
@Suppress("CyclomaticComplexMethod", "LongMethod")
private fun ChatContentPlaceholder(
    state: ChatPresentationState,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = DimTheme.colors
    // The timeline is rendered elsewhere, so calling this with TIMELINE throws
    // IllegalArgumentException.
    require(state.content != ChatContentPresentation.TIMELINE) { "timeline presentation must render MessageList" }
    Column(
        modifier = modifier.padding(DimTheme.spacing.xl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (state.content == ChatContentPresentation.LOADING) {
            val loadingDesc = mobileString("remote.loadingMessages")
            DimSpinner(modifier = Modifier.semantics { contentDescription = loadingDesc })
            // Loading shows only the spinner; the early return skips the icon, texts and retry
            // button.
            return@Column
        }

        // LOADING and TIMELINE never reach these branches because of the check and return above,
        // so each `else` only throws.
        val icon = when (state.content) {
            ChatContentPresentation.OFFLINE -> DimIcons.monitorOff
            ChatContentPresentation.READ_ONLY -> DimIcons.check
            ChatContentPresentation.ERROR -> DimIcons.x
            ChatContentPresentation.EMPTY -> DimIcons.messageSquare
            else -> error("non-terminal content has no placeholder icon")
        }
        val title = when (state.content) {
            ChatContentPresentation.OFFLINE -> mobileString("remote.offlineBannerTitle")
            ChatContentPresentation.READ_ONLY -> localizeUiText("会话已结束")
            ChatContentPresentation.ERROR -> localizeUiText("加载失败")
            ChatContentPresentation.EMPTY -> mobileString("remote.noMessagesTitle")
            else -> error("non-terminal content has no placeholder title")
        }
        val hint = when (state.content) {
            ChatContentPresentation.OFFLINE -> mobileString("remote.offlineChatDescription")
            ChatContentPresentation.READ_ONLY -> localizeUiText("这是只读的历史会话")
            // ERROR content must carry an errorMessage, or composition throws here.
            ChatContentPresentation.ERROR -> requireNotNull(state.errorMessage) { "error content requires message" }
            ChatContentPresentation.EMPTY -> mobileString("remote.noMessagesDescription")
            else -> error("non-terminal content has no placeholder hint")
        }

        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(colors.surfaceAlt),
            contentAlignment = Alignment.Center,
        ) {
            DimIcon(
                icon,
                if (state.content == ChatContentPresentation.ERROR) {
                    colors.destructive
                } else {
                    colors.mutedForeground
                },
                size = 32.dp,
            )
        }
        Spacer(Modifier.height(DimTheme.spacing.lg))
        DimText(title, DimTheme.type.title, color = colors.foreground)
        Spacer(Modifier.height(DimTheme.spacing.sm))
        DimText(
            hint,
            DimTheme.type.body.copy(textAlign = TextAlign.Center),
            color = colors.mutedForeground,
        )
        // Retry depends only on retryAvailable, not on which content state is shown.
        if (state.retryAvailable) {
            Spacer(Modifier.height(DimTheme.spacing.lg))
            DimButton(
                text = localizeUiText("重试"),
                onClick = onRetry,
                variant = DimButtonVariant.Secondary,
            )
        }
    }
}

internal fun latestTodoProjectionForCurrentTurn(items: List<ChatItem>): TodoProjection? {
    // This is -1 when no user text message exists, so the whole list is treated as the current
    // turn.
    val lastUserIndex = items.indexOfLast { it is ChatItem.TextMessage && it.isUser }
    // Only items after the last user text message belong to the current turn, and it is scanned
    // newest first. With a user message at index 3 of 6 items, indices 5 then 4 are checked, and
    // the first item that yields a projection wins.
    return items.drop(if (lastUserIndex >= 0) lastUserIndex + 1 else 0)
        .asReversed()
        .firstNotNullOfOrNull { todoProjection(item = it) }
}

/**
 * This is null when no item in the current turn yields a projection.
 */
internal fun latestTodoSnapshotForCurrentTurn(items: List<ChatItem>): List<TodoUi>? =
    latestTodoProjectionForCurrentTurn(items)?.todos
