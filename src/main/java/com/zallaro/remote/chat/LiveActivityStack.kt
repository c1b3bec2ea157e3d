package com.zallaro.remote.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.ui.components.DimButton
import com.zallaro.remote.ui.components.DimButtonVariant
import com.zallaro.remote.ui.components.DimIcon
import com.zallaro.remote.ui.components.DimSpinner
import com.zallaro.remote.ui.components.DimText
import com.zallaro.remote.ui.icons.DimIcons
import com.zallaro.remote.ui.theme.DimTheme
import java.time.Instant
import kotlinx.coroutines.delay

/**
 * One fixed set of labels, used by every task list and row popup in this strip.
 */
private val agentActivityStrings = AgentActivityStrings(
    indexedAgentLabels = listOf("子代理 1", "子代理 2", "子代理 3"),
    countLabel = "个子代理",
    expandedState = "已展开",
    collapsedState = "已收起",
    title = "子代理",
    running = "运行中",
    more = "更多",
    stop = "停止",
)

/**
 * The live strip above the composer: the turn's todos, running sub-agents, workflow and background
 * tasks (each collapsible, one open at a time) and the turn's file changes, which open the review.
 */
@Composable
internal fun LiveActivityStack(
    subtaskProgress: ChatItem.SubtaskProgress?,
    backgroundTaskProgress: ChatItem.SubtaskProgress?,
    todos: List<TodoUi>?,
    workflowProgress: ChatItem.WorkflowProgress?,
    turnOutput: RcpTurnOutput?,
    fileHistoryActionPending: Boolean,
    expandedKind: ComposerActivityKind?,
    onExpandedChange: (ComposerActivityKind, Boolean) -> Unit,
    onReviewTurnOutput: (RcpTurnOutput) -> Unit,
    onCancelActivity: (SubtaskTask) -> Unit,
) {
    val colors = DimTheme.colors
    Column(Modifier.fillMaxWidth().padding(horizontal = DimTheme.spacing.lg)) {
        todos?.let { list ->
            ActivitySection(ComposerActivityKind.TODO, "待办 ${list.count { it.status == TodoStatus.COMPLETED }}/${list.size}", expandedKind, onExpandedChange) {
                list.forEach { todo ->
                    DimText(
                        (if (todo.status == TodoStatus.COMPLETED) "✓ " else "○ ") + todo.content,
                        DimTheme.type.caption,
                        if (todo.status == TodoStatus.COMPLETED) colors.mutedForeground else colors.foreground,
                    )
                }
            }
        }
        // The count in the header includes every task, whether it is still running or not.
        subtaskProgress?.let { progress ->
            ActivitySection(ComposerActivityKind.AGENT, "${progress.tasks.size} ${agentActivityStrings.countLabel}", expandedKind, onExpandedChange) {
                AgentActivityList(progress.tasks, onCancelActivity)
            }
        }
        workflowProgress?.let { workflow ->
            val phases = workflow.totalPhases?.let { total -> " ${workflow.completedPhases ?: 0}/$total" }.orEmpty()
            ActivitySection(ComposerActivityKind.WORKFLOW, workflow.title + phases, expandedKind, onExpandedChange) {
                workflow.currentPhase?.let { DimText(it, DimTheme.type.caption, colors.foreground) }
                // Only the non-null parts among title, status and last tool are joined, so an
                // agent with just a title shows no separators.
                workflow.agents.forEach { agent ->
                    DimText(listOfNotNull(agent.title, agent.status, agent.lastToolName).joinToString(" · "), DimTheme.type.caption, colors.mutedForeground)
                }
            }
        }
        // Uses the same task list and stop popup as sub-agents; only the header text differs.
        backgroundTaskProgress?.let { progress ->
            ActivitySection(ComposerActivityKind.BACKGROUND_TASK, "${progress.tasks.size} 个后台任务", expandedKind, onExpandedChange) {
                AgentActivityList(progress.tasks, onCancelActivity)
            }
        }
        // The bar is hidden when the turn output is null or counts no files.
        turnOutput?.takeIf { remoteTurnOutputFileCount(it) > 0 }?.let { output ->
            ChangeSummaryBar(output, fileHistoryActionPending) { onReviewTurnOutput(output) }
        }
    }
}

@Composable
private fun ActivitySection(
    kind: ComposerActivityKind,
    title: String,
    expandedKind: ComposerActivityKind?,
    onExpandedChange: (ComposerActivityKind, Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // Open-one-at-a-time comes from the single expandedKind value. A tap on the open header
    // reports false for its kind and leaves closing it to the caller.
    val expanded = expandedKind == kind
    Column(
        Modifier
            .fillMaxWidth()
            .padding(bottom = DimTheme.spacing.xs)
            .clip(DimTheme.shapes.md)
            .background(DimTheme.colors.surfaceAlt),
    ) {
        Row(
            Modifier.fillMaxWidth().clickable { onExpandedChange(kind, !expanded) }.padding(DimTheme.spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            DimIcon(if (expanded) DimIcons.arrowDown else DimIcons.chevronRight, DimTheme.colors.mutedForeground, size = 16.dp)
            Spacer(Modifier.width(DimTheme.spacing.xs))
            DimText(title, DimTheme.type.label, DimTheme.colors.foreground)
        }
        // The body is composed only while expanded, so collapsed sections do no work for their
        // content.
        if (expanded) Column(Modifier.padding(horizontal = DimTheme.spacing.sm).padding(bottom = DimTheme.spacing.sm)) { content() }
    }
}

/** Running tasks as rows; tapping a stoppable row offers to stop it. */
@Composable
private fun AgentActivityList(tasks: List<SubtaskTask>, onCancelActivity: (SubtaskTask) -> Unit) {
    // The name falls back to the task title when there is no agent name, and the detail uses step
    // unless it is blank. Only the statuses "running" and "waiting" count as stoppable, which also
    // picks the spinner over the check icon.
    val rows = tasks.map { task ->
        AgentActivityPresentationRow(
            id = task.id,
            name = task.agentName ?: task.title,
            modelLabel = task.modelLabel,
            detail = task.step.takeIf(String::isNotBlank) ?: task.taskTitle,
            externalAgentType = task.externalAgentType,
            startedAt = task.startedAt,
            stoppable = task.status == "running" || task.status == "waiting",
            source = task,
        )
    }
    // One clock for all rows in this list, so every elapsed time advances together.
    val nowEpochMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Loops once a second while the list stays in composition; leaving composition cancels it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowEpochMillis.longValue = System.currentTimeMillis()
        }
    }
    // Holds at most one row menu at a time; opening another row replaces it.
    val rowMenu = remember { mutableStateOf<AgentActivityRowMenu?>(null) }
    // Rebuilt only when rows changes. The clock and the menu go in as state objects, so a tick or
    // an opened menu does not rebuild the content.
    val content = remember(rows) { AgentActivityListContent(rows, agentActivityStrings, nowEpochMillis, rowMenu) }
    // Capped at 240dp so long task lists scroll inside the strip.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 240.dp)) { content(this) }
    // Stop closes the menu first and then forwards the original SubtaskTask.
    rowMenu.value?.let { menu ->
        AgentActivityRowMenuPopup(menu, onStop = {
            rowMenu.value = null
            onCancelActivity(menu.row.source)
        }, onDismiss = { rowMenu.value = null })
    }
}

@Composable
private fun AgentActivityRowMenuPopup(menu: AgentActivityRowMenu, onStop: () -> Unit, onDismiss: () -> Unit) {
    val density = LocalDensity.current
    val provider = remember(menu.anchorBounds, density) {
        // Gap and horizontal margin are converted from dp to pixels with the current density.
        val placement = AgentActivityPopupPositionProvider(
            gapPx = with(density) { 4.dp.roundToPx() },
            horizontalMarginPx = with(density) { 16.dp.roundToPx() },
            safeLeftPx = 0,
            safeTopPx = 0,
            safeRightEdgePx = Int.MAX_VALUE / 2,
        )
        // Placed against the tapped row's bounds, not the list's that the popup is composed in.
        object : PopupPositionProvider {
            // Ignores the anchor Compose passes in and uses the tapped row's stored window bounds.
            override fun calculatePosition(anchorBounds: IntRect, windowSize: IntSize, layoutDirection: LayoutDirection, popupContentSize: IntSize) =
                placement.calculatePosition(menu.anchorBounds, windowSize, layoutDirection, popupContentSize)
        }
    }
    Popup(popupPositionProvider = provider, onDismissRequest = onDismiss) {
        Column(Modifier.clip(DimTheme.shapes.md).background(DimTheme.colors.surface).padding(DimTheme.spacing.xs)) {
            // Stop stays visible but disabled for rows that are not stoppable.
            DimButton(agentActivityStrings.stop, DimButtonVariant.Secondary, enabled = menu.row.stoppable, onClick = onStop)
        }
    }
}

/** One running sub-agent or task: name, model, what it is doing and how long it has run. */
@Composable
internal fun AgentActivityRow(
    row: AgentActivityPresentationRow,
    strings: AgentActivityStrings,
    nowEpochMillis: Long,
    selectedForCopy: Boolean,
    onBoundsChanged: (IntRect) -> Unit,
    onRequestOpen: (IntRect) -> Unit,
) {
    // Keeps the last measured window bounds, so a click passes where the row currently sits.
    val bounds = remember { mutableStateOf(IntRect.Zero) }
    // The elapsed time is (now − start) / 1000, floored at 0. A start at 10,000 ms with now at
    // 75,500 ms gives 65 and shows "65s". A missing or unparseable ISO start gives null, and the
    // running label is shown instead.
    val elapsedSeconds = row.startedAt
        ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }
        ?.let { ((nowEpochMillis - it) / 1000).coerceAtLeast(0) }
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (selectedForCopy) DimTheme.colors.surface else DimTheme.colors.surfaceAlt)
            .onGloballyPositioned { coordinates ->
                bounds.value = coordinates.boundsInWindow().let { IntRect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
                // Reported on every layout pass, so the caller always holds the row's latest
                // position.
                onBoundsChanged(bounds.value)
            }
            .clickable { onRequestOpen(bounds.value) }
            .padding(vertical = DimTheme.spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A spinner marks stoppable rows and a green check marks the rest.
        if (row.stoppable) DimSpinner(size = 12.dp) else DimIcon(DimIcons.check, DimTheme.colors.success, size = 12.dp)
        Spacer(Modifier.width(DimTheme.spacing.xs))
        Column(Modifier.weight(1f)) {
            DimText(listOfNotNull(row.name, row.modelLabel).joinToString(" · "), DimTheme.type.caption, DimTheme.colors.foreground)
            // The detail is limited to one line to keep rows an even height.
            row.detail?.let { DimText(it, DimTheme.type.caption, DimTheme.colors.mutedForeground, maxLines = 1) }
        }
        DimText(
            elapsedSeconds?.let { "${it}s" } ?: strings.running,
            DimTheme.type.caption,
            DimTheme.colors.mutedForeground,
        )
    }
}
