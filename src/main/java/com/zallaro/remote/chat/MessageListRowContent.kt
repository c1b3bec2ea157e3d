/*
 * Draws one MessageListRow as Compose UI, choosing the layout by row kind and handing chat item
 * bodies to the private ChatItemContent. Every row starts from the same full-width modifier with
 * large horizontal padding, then adds its own top or vertical padding. Taps are passed up as
 * callbacks keyed by group id or item id. Neither function holds state, so expansion, hidden work
 * and retries are decided by whoever built the rows and supplied the callbacks.
 */
package com.zallaro.remote.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.components.chat.MessageBubble
import com.zallaro.remote.ui.components.chat.RcpFileCard
import com.zallaro.remote.ui.components.chat.RcpFileImage
import com.zallaro.remote.ui.components.chat.ThinkingBlock
import com.zallaro.remote.ui.components.chat.ToolStatus
import com.zallaro.remote.ui.components.chat.ToolStatusRow
import com.zallaro.remote.ui.i18n.localizeUiText
import com.zallaro.remote.ui.i18n.mobileString
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme

/** One row of the message list, drawn with the chat components of its kind. */
@Composable
internal fun MessageListRowContent(
    row: MessageListRow,
    onRetryMessage: (String) -> Unit,
    onRetryOlder: () -> Unit,
    onRewindFileHistory: () -> Unit,
    onReapplyFileHistory: () -> Unit,
    onToggleWork: (String) -> Unit,
    onToggleWorkDetail: (String) -> Unit,
    onLoadEarlierWork: (String) -> Unit,
) {
    // The spacing scale read here drives every padding below, so changing it shifts all row gaps
    // together.
    val spacing = DimTheme.spacing
    // Base modifier for every branch. Each branch appends its own padding, so the horizontal inset
    // stays equal across row kinds.
    val rowModifier = Modifier.fillMaxWidth().padding(horizontal = spacing.lg)
    when (row) {
        is MessageListRow.Message -> Column(
            rowModifier.padding(
                top = when (row.topSpacing) {
                    MessageRowTopSpacing.COMPACT -> spacing.xs
                    MessageRowTopSpacing.RELATED -> spacing.sm
                    MessageRowTopSpacing.SECTION -> spacing.lg
                },
            ),
        ) {
            // Plain message rows never expand and get no toggle. A thinking block here therefore
            // gets a null expanded state, and a tool row is not clickable.
            ChatItemContent(row.item, expanded = false, onRetryMessage = onRetryMessage, onToggleDetail = null)
        }
        is MessageListRow.WorkHeader -> Row(
            rowModifier.padding(top = spacing.sm).clickable { onToggleWork(row.groupId) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A running group shows a spinner in place of the arrow. Otherwise arrowDown marks an
            // expanded group and chevronRight a collapsed one.
            if (row.running) DimSpinner(size = 14.dp) else DimIcon(
                if (row.expanded) DimIcons.arrowDown else DimIcons.chevronRight,
                DimTheme.colors.mutedForeground,
                size = 16.dp,
            )
            Spacer(Modifier.width(spacing.xs))
            DimText(row.summary, DimTheme.type.caption, DimTheme.colors.mutedForeground)
        }
        is MessageListRow.WorkDetail -> Column(rowModifier.padding(start = spacing.md, top = spacing.xs)) {
            // Detail rows pass their own expanded flag and a toggle keyed by the item id. That
            // makes thinking blocks controlled by the caller and tool rows clickable.
            ChatItemContent(row.item, row.expanded, onRetryMessage) { onToggleWorkDetail(row.item.id) }
        }
        is MessageListRow.LoadEarlierWork -> DimText(
            mobileString("chat.loadHiddenWork"),
            DimTheme.type.caption,
            DimTheme.colors.link,
            rowModifier.padding(start = spacing.md, top = spacing.xs).clickable { onLoadEarlierWork(row.groupId) },
        )
        is MessageListRow.Separator -> DimText(
            row.label,
            DimTheme.type.caption,
            DimTheme.colors.mutedForeground,
            rowModifier.padding(vertical = spacing.sm),
        )
        is MessageListRow.TurnOutput -> Column(rowModifier.padding(top = spacing.sm)) {
            TimelineTurnOutput(row.sessionId, row.output, row.actionPending, onRewindFileHistory, onReapplyFileHistory)
        }
        is MessageListRow.Processing -> Row(rowModifier.padding(vertical = spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            DimSpinner(size = 14.dp, color = DimTheme.colors.mutedForeground)
            Spacer(Modifier.width(spacing.sm))
            // Whole seconds by integer division: an elapsedMs of 12900 gives 12, shown after the
            // label as " 12s". With no clock only the label shows.
            val seconds = row.clock?.elapsedMs()?.div(1000)
            DimText(
                localizeUiText("处理中") + (seconds?.let { " ${it}s" } ?: ""),
                DimTheme.type.caption,
                DimTheme.colors.mutedForeground,
            )
        }
        is MessageListRow.Error -> Column(rowModifier.padding(vertical = spacing.sm), horizontalAlignment = Alignment.CenterHorizontally) {
            DimText(row.message, DimTheme.type.caption, DimTheme.colors.destructive)
            // Retry on an error row always calls onRetryOlder, whatever the message text says.
            DimButton(localizeUiText("重试"), DimButtonVariant.Secondary, onClick = onRetryOlder)
        }
        // Typing is a single object, so it is matched by equality rather than with is.
        MessageListRow.Typing -> Row(rowModifier.padding(vertical = spacing.sm), horizontalArrangement = Arrangement.Start) {
            DimSpinner(size = 14.dp, color = DimTheme.colors.mutedForeground)
        }
    }
}

/**
 * Draws the body of one chat item. The expanded flag only affects tool items, and thinking items
 * when a toggle is given. A null onToggleDetail makes the item passive: thinking blocks get a null
 * expanded state and no change handler, and tool rows get a disabled click.
 */
@Composable
private fun ChatItemContent(
    item: ChatItem,
    expanded: Boolean,
    onRetryMessage: (String) -> Unit,
    onToggleDetail: (() -> Unit)?,
) {
    val colors = DimTheme.colors
    // The when covers every ChatItem kind. Work groups, permission requests, subtask progress and
    // workflow progress draw nothing through this function.
    when (item) {
        is ChatItem.TextMessage -> MessageBubble(
            text = item.content,
            isUser = item.isUser,
            queued = item.sendState == SendState.QUEUED,
            sending = item.sendState == SendState.SENDING,
            failed = item.sendState == SendState.FAILED,
            onRetry = { onRetryMessage(item.id) },
        )
        is ChatItem.ThinkingMessage -> ThinkingBlock(
            text = item.content,
            durationMs = item.durationMs,
            expanded = if (onToggleDetail != null) expanded else null,
            onExpandedChange = onToggleDetail?.let { toggle -> { _ -> toggle() } },
        )
        is ChatItem.ToolStatus -> Column(Modifier.clickable(enabled = onToggleDetail != null) { onToggleDetail?.invoke() }) {
            // The protocol status is mapped one to one onto the component's own ToolStatus enum. A
            // missing primary parameter shows as an empty detail.
            ToolStatusRow(
                status = when (item.status) {
                    ToolStatusType.STARTED -> ToolStatus.STARTED
                    ToolStatusType.COMPLETED -> ToolStatus.COMPLETED
                    ToolStatusType.FAILED -> ToolStatus.FAILED
                },
                name = item.toolName,
                detail = item.primaryParameter.orEmpty(),
            )
            if (expanded) {
                (item.detailLines + item.detailSections.flatMap { section ->
                    listOfNotNull(section.title) + section.lines + section.todos.map { it.content }
                }).forEach { line -> DimText(line, DimTheme.type.mono, colors.mutedForeground) }
            }
        }
        is ChatItem.ImageMessage -> RcpFileImage(
            sessionId = item.sessionId,
            fileId = item.fileId,
            mediaType = item.mediaType,
            sizeBytes = item.size,
            version = item.version,
            displayWidth = item.displayWidth,
            displayHeight = item.displayHeight,
            compactChip = item.companionPresentation == "compact",
        )
        is ChatItem.FileMessage -> RcpFileCard(
            sessionId = item.sessionId,
            fileId = item.fileId,
            name = item.name,
            mediaType = item.mediaType,
            size = item.size,
            version = item.version,
        )
        is ChatItem.ErrorMessage -> DimText(item.message, DimTheme.type.caption, colors.destructive)
        is ChatItem.Notification -> DimText(item.label, DimTheme.type.caption, colors.mutedForeground)
        is ChatItem.Activity -> DimText(listOfNotNull(item.label, item.content).joinToString("\n"), DimTheme.type.caption, colors.mutedForeground)
        is ChatItem.TodoList -> item.todos.forEach { todo -> DimText(todo.content, DimTheme.type.caption, colors.foreground) }
        is ChatItem.Mark -> DimText(listOfNotNull("#${item.number} ${item.locator}", item.textLabel).joinToString("\n"), DimTheme.type.caption, colors.mutedForeground)
        is ChatItem.ContextReference -> DimText(listOfNotNull(item.text, item.comment).joinToString("\n"), DimTheme.type.caption, colors.mutedForeground)
        is ChatItem.WorkGroup, is ChatItem.PermissionRequest, is ChatItem.SubtaskProgress, is ChatItem.WorkflowProgress -> Unit
    }
}
