/*
 * Turns stored or replayed chat messages into the chat list's items, and runs one chat screen's
 * state and actions. Top-level pure functions read message parts and JSON metadata (context
 * references, transcript envelopes, notifications, tool inputs and results) into ChatItem cards,
 * and reconcile locally queued sends against replayed history. ChatViewModel binds to one route at
 * a time and loads history through the connection. It keeps the run, permission, ask, activity,
 * workflow and settings state in StateFlows and sends queued messages one at a time. Every
 * coroutine captures the bind's generation and drops its result through currentRoute once a newer
 * bind has replaced it. The usual order is bind, then loadHistory, then applyReplay, which
 * reconciles the pending sends and then starts or schedules the send flush; live events then
 * adjust the same flows.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.remoteMessageCacheId
import com.zallaro.remote.data.remoteMessageProtocolId
import com.zallaro.remote.data.db.MessageEntity
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.RcpCompanionRelation
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpFileHistoryMutationFile
import com.zallaro.remote.rcp.RcpFileHistoryMutationResult
import com.zallaro.remote.rcp.RcpFileUndoState
import com.zallaro.remote.rcp.RcpToolDetailSection
import com.zallaro.remote.rcp.RcpToolDisplayProjection
import com.zallaro.remote.rcp.RcpToolTodoItem
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.rcp.RcpWorkflowAgentRecord
import com.zallaro.remote.rcp.RcpWorkflowProgressSnapshot
import com.zallaro.remote.rcp.RcpWorkflowRunRecord
import java.net.URI
import java.time.Duration
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.HistoryApplyMode
import com.zallaro.remote.data.RemoteLifecycleCoordinator
import com.zallaro.remote.data.ReplayAdmissionResult
import com.zallaro.remote.data.ReplayOutcome
import com.zallaro.remote.data.ReplayToken
import com.zallaro.remote.data.SessionRepository
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.remoteSessionCacheId
import com.zallaro.remote.rcp.ModelListResult
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.rcp.RcpActiveTurnTiming
import com.zallaro.remote.rcp.RemoteModelReasoningCapability
import com.zallaro.remote.rcp.SessionSettingsResult
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Builds the user-facing failure text of a file-history rewind or reapply, or null when nothing
 * failed. The text is a status sentence, a reminder chosen by the failure reasons, and a suffix of
 * the sampled failed paths. The status counts come from the result's totals, while the paths come
 * only from the listed sample.
 */
fun fileHistoryMutationFailureMessage(result: RcpFileHistoryMutationResult): String? {
    if (result.filesFailedCount == 0) return null
    // The host may list fewer failures than it counts. For example, filesFailedCount 5 with 2
    // listed gives omittedCount 3. coerceAtLeast(0) keeps the count at 0 if the list is ever
    // longer than the total.
    val listedCount = result.filesFailed.size
    val omittedCount = (result.filesFailedCount - listedCount).coerceAtLeast(0)
    val sampledPaths = result.filesFailed.joinToString(separator = "", transform = RcpFileHistoryMutationFile::path)
    // The wording depends on whether any file was restored, so a partial success reads differently
    // from a total failure.
    val status = if (result.filesRestoredCount > 0) {
        "${result.filesRestoredCount}${result.filesFailedCount} 个文件未处理。"
    } else {
        "未恢复文件，${result.filesFailedCount} 个文件失败。"
    }
    // Looks for either structural-change reason among the listed failures only; failures that were
    // counted but not listed are never checked.
    val structuralReminder =
        if (result.filesFailed.any {
                it.reason == "structural_change_unsupported" ||
                    it.reason == "remote_structural_change_unsupported"
            }
        ) {
            ""
        } else {
            ""
        }
    // No listed paths gives no suffix. Otherwise the paths are followed by the omitted count when
    // some failures were left out of the list.
    val suffix =
        when {
            sampledPaths.isEmpty() -> ""
            omittedCount > 0 -> "$sampledPaths$omittedCount"
            else -> "$sampledPaths"
        }
    return "$status$structuralReminder$suffix"
}

/**
 * The current time as an ISO-8601 instant in UTC, for items created on the device, such as live
 * files, that have no host timestamp.
 */
internal fun nowIso(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

/**
 * The screen starts in the loading-history state only when the connection is already Connected;
 * every other state starts without it.
 */
public fun initialChatLoadingHistory(connectionState: ConnectionState): Boolean =
    connectionState is ConnectionState.Connected

/**
 * Returns the send that may be opened for editing. The result is null whenever another edit is
 * active, and otherwise it is the first send with this client id that is still QUEUED. Sends that
 * are steering, sending, sent or failed can't be edited.
 */
public fun editableQueuedSend(
    sends: List<PendingSend>,
    clientId: String,
    editActive: Boolean,
): PendingSend? = sends
    .takeUnless { editActive }
    ?.firstOrNull { it.clientId == clientId && it.state == PendingSendState.QUEUED }

/**
 * Collapses the pending-send lifecycle into the bubble's send state: STEERING and SENDING both
 * show as SENDING.
 */
private fun PendingSendState.toSendState(): SendState = when (this) {
    PendingSendState.QUEUED -> SendState.QUEUED
    PendingSendState.STEERING, PendingSendState.SENDING -> SendState.SENDING
    PendingSendState.SENT -> SendState.SENT
    PendingSendState.FAILED -> SendState.FAILED
}

/**
 * A run counts as in flight only for these four host statuses; null, idle and any unknown status
 * count as not running. This one test decides isRunning and whether the post-replay reconciles may
 * touch steering and sending sends.
 */
internal fun isExecutionInFlight(status: String?): Boolean = when (status) {
    "waiting_permission", "running", "stopping", "waiting_user" -> true
    else -> false
}

/**
 * An authoritative replay always replaces the turn output. A live event replaces it only when no
 * output is held yet or when its revision is not lower. For example, with current revision 4, a
 * live revision 3 is ignored, a live revision 4 is taken, and a replay at revision 3 is taken.
 */
public fun shouldApplyTurnOutput(
    current: RcpTurnOutput?,
    incoming: RcpTurnOutput,
    authoritativeReplay: Boolean,
): Boolean = authoritativeReplay ||
    current == null ||
    incoming.revision >= current.revision

/**
 * A file-history call is still aimed at the shown turn only while the current output has the same
 * run id and anchor message id as the output captured when the call started. A null current output
 * never matches.
 */
public fun isCurrentFileHistoryMutationTarget(
    current: RcpTurnOutput?,
    captured: RcpTurnOutput,
): Boolean = current != null &&
    current.runId == captured.runId &&
    current.anchorMessageId == captured.anchorMessageId

/**
 * Adds two checks to the target test: the undo state must be for the captured anchor, and its
 * revision must not be older than the current output. The && chain stops at the first false, so
 * checkNotNull only runs once current is known to be non-null.
 */
public fun shouldApplyFileHistoryMutationResult(
    current: RcpTurnOutput?,
    captured: RcpTurnOutput,
    undoState: RcpFileUndoState,
): Boolean = isCurrentFileHistoryMutationTarget(current, captured) &&
    undoState.anchorMessageId == captured.anchorMessageId &&
    undoState.revision >= checkNotNull(current).revision

/**
 * Only sends that are sending, sent or failed become user bubbles; queued and steering sends are
 * left out. Each bubble uses the client id as its item id and keeps the send's anchor, so
 * mergeAnchoredChatItems can place it after the item it followed.
 */
public fun renderablePendingSends(
    pending: List<PendingSend>,
    room: List<ChatItem>,
): List<AnchoredChatItem> {
    return pending.filter {
        it.state != PendingSendState.QUEUED && it.state != PendingSendState.STEERING
    }.map { send ->
        AnchoredChatItem(
            item = ChatItem.TextMessage(send.clientId, true, send.text, send.createdAt, sendState = send.state.toSendState()),
            anchorItemId = send.anchorItemId,
        )
    }
}

/**
 * Inserts anchored items into the room list right after their anchors. Example: room [a, b] with x
 * anchored to a, y with no anchor, and z anchored to a missing q with appendWhenAnchorMissing
 * gives [y, a, x, b, z]. An item whose anchor is missing and which lacks that flag is dropped.
 * When the room is empty, every anchored item is returned in input order, whatever its anchor.
 */
public fun mergeAnchoredChatItems(
    room: List<ChatItem>,
    anchoredItems: List<AnchoredChatItem>,
): List<ChatItem> {
    if (anchoredItems.isEmpty()) return room
    if (room.isEmpty()) return anchoredItems.map { it.item }
    // The set of room ids, used at the end to find anchored items whose anchor is not in the room.
    val origins = room.map { it.id }.toSet()
    // Groups by anchor id while keeping input order inside each group, so sends queued under the
    // same anchor keep their order.
    val groupedItems = buildMap<String?, MutableList<AnchoredChatItem>> {
        anchoredItems.forEach { item ->
            getOrPut(item.anchorItemId) { mutableListOf() }.add(item)
        }
    }
    return buildList {
        // Items with no anchor go before the whole room.
        groupedItems[null]?.forEach { item -> add(item.item) }
        room.forEach { roomItem ->
            add(roomItem)
            groupedItems[roomItem.id]?.forEach { item -> add(item.item) }
        }
        // Items whose anchor is missing go at the very end, in input order.
        anchoredItems
            .filter { it.appendWhenAnchorMissing && it.anchorItemId != null && it.anchorItemId !in origins }
            .forEach { item -> add(item.item) }
    }
}

/**
 * Drops a send once the room shows its echo: a user text with the same content after its anchor.
 * Sends that are queued, steering or still sending are kept even when such text exists, so only
 * sent or failed sends are removed this way.
 */
public fun reconcilePendingWithRoom(
    pending: List<PendingSend>,
    room: List<ChatItem>,
): List<PendingSend> = pending.filterNot { send ->
    send.state != PendingSendState.QUEUED &&
        send.state != PendingSendState.STEERING &&
        send.state != PendingSendState.SENDING &&
        room.hasUserEchoAfterAnchor(send)
}

/**
 * Drops every pending send whose client id matches an id the replay carries for some message. The
 * ids are the message id and the metadata client-message and client-anchor ids, each through
 * protocolId in its namespace, plus the snapshot's clientMessageId. A match removes the send
 * whatever its state, including QUEUED.
 */
public fun reconcilePendingWithSnapshots(
    pending: List<PendingSend>,
    snapshots: List<MessageSnapshot>,
): List<PendingSend> {
    // Ids that are null are filtered out; the set makes each lookup a hash check.
    val authoritativeIds = snapshots
        .asSequence()
        .flatMap { snapshot ->
            sequenceOf(
                snapshot.messageId.protocolId(RemoteIdNamespace.REMOTE_MESSAGE),
                snapshot.clientMessageId,
                snapshot.metadata?.protocolId(RemoteIdNamespace.CLIENT_MESSAGE),
                snapshot.metadata?.protocolId(RemoteIdNamespace.CLIENT_ANCHOR),
            )
        }
        .filterNotNull()
        .toSet()
    return pending.filter { it.clientId !in authoritativeIds }
}

/**
 * Runs only when the replay's execution state is current and the host is not running. Every
 * STEERING send then becomes a QUEUED FOLLOW_UP, because no running turn is left to take it, so
 * the flush sends it as a new turn instead.
 */
public fun reconcileSteeringAfterAuthoritativeReplay(
    pending: List<PendingSend>,
    executionStateCurrent: Boolean,
    executionStatus: String,
): List<PendingSend> {
    if (!executionStateCurrent || isExecutionInFlight(executionStatus)) return pending
    return pending.map { send ->
        if (send.state == PendingSendState.STEERING) {
            send.copy(
                intent = PendingSendIntent.FOLLOW_UP,
                state = PendingSendState.QUEUED,
            )
        } else {
            send
        }
    }
}

/**
 * Under the same conditions as the steering reconcile, a send still marked SENDING while the host
 * is idle becomes FAILED. That frees the flush, which stops while any send is SENDING, and lets
 * the user retry it with retrySend.
 */
public fun reconcileSendingAfterAuthoritativeReplay(
    pending: List<PendingSend>,
    executionStateCurrent: Boolean,
    executionStatus: String,
): List<PendingSend> {
    if (!executionStateCurrent || isExecutionInFlight(executionStatus)) return pending
    return pending.map { send ->
        if (send.state == PendingSendState.SENDING) {
            send.copy(state = PendingSendState.FAILED)
        } else {
            send
        }
    }
}

/**
 * The echo search starts one past the anchor item. It starts at index 0, the whole list, when the
 * send has no anchor or its anchor is not in the list. For example, an anchor at index 3 searches
 * from index 4. Content must equal the send text exactly.
 */
private fun List<ChatItem>.hasUserEchoAfterAnchor(send: PendingSend): Boolean {
    val anchorIndex = send.anchorItemId
        ?.let { anchorId -> indexOfFirst { it.id == anchorId } }
        ?.takeIf { it >= 0 }
        ?.plus(1)
        ?: 0
    return drop(anchorIndex)
        .filterIsInstance<ChatItem.TextMessage>()
        .any { it.isUser && it.content == send.text }
}

/** Whether the newest item is a user bubble. */
internal fun List<ChatItem>.endsWithUserBubble(): Boolean = lastOrNull() is ChatItem.TextMessage && (lastOrNull() as ChatItem.TextMessage).isUser

/**
 * A host-supplied display projection is rejected when its label is blank or when any detail
 * section has no usable content. A rejected projection returns null, so the caller falls back to
 * the projection of the other part or to names derived on the device. A projection with no
 * sections at all passes.
 */
private fun RcpToolDisplayProjection?.validOrNull(): RcpToolDisplayProjection? {
    val display = this ?: return null
    if (display.label.isBlank()) return null
    display.detailSections?.forEach { section ->
        if (!section.hasDisplaySectionContent()) return null
    }
    return display
}

private fun RcpToolDetailSection.hasDisplaySectionContent(): Boolean =
    lines.any { it.isNotBlank() } ||
        todos.orEmpty().any { it.toDisplayTodoItemOrNull() != null }

/**
 * Maps the projection's category string to ToolCategory; any other string, including differently
 * cased ones, becomes UNKNOWN.
 */
private fun String.toDisplayCategory(): ToolCategory = when (this) {
    "read" -> ToolCategory.READ
    "edit" -> ToolCategory.EDIT
    "search" -> ToolCategory.SEARCH
    "web_search" -> ToolCategory.WEB_SEARCH
    "web_fetch" -> ToolCategory.WEB_FETCH
    "command" -> ToolCategory.COMMAND
    "browser" -> ToolCategory.BROWSER
    "subagent" -> ToolCategory.SUBAGENT
    else -> ToolCategory.UNKNOWN
}

private fun RcpToolDisplayProjection.detailLines(): List<String> =
    detailSections?.flatMap { section ->
        listOfNotNull(section.title?.takeIf(String::isNotBlank)) +
            section.lines.filter(String::isNotBlank)
    }.orEmpty()

private fun RcpToolDisplayProjection.detailSections(): List<ToolDetailSectionUi> =
    detailSections?.mapNotNull { section ->
        val title = section.title?.takeIf(String::isNotBlank)
        val lines = section.lines.filter(String::isNotBlank)
        val todos = section.todos.orEmpty().mapNotNull { it.toDisplayTodoItemOrNull() }
        if (title == null && lines.isEmpty() && todos.isEmpty()) {
            null
        } else {
            ToolDetailSectionUi(
                title = title,
                lines = lines,
                todos = todos,
            )
        }
    }.orEmpty()

private fun RcpToolDisplayProjection?.detailSectionsWithTodoFallback(
    toolName: String,
    input: JsonElement?,
    result: MessagePart.ToolResult?,
): List<ToolDetailSectionUi> {
    val projectedSections = this?.detailSections().orEmpty()
    if (projectedSections.any { it.todos.isNotEmpty() }) return projectedSections

    val todoSections = todoDetailSections(toolName, input, result)
    if (todoSections.isEmpty()) return projectedSections
    return todoSections
}

private fun todoDetailSections(
    toolName: String,
    input: JsonElement?,
    result: MessagePart.ToolResult?,
): List<ToolDetailSectionUi> {
    if (!toolName.isTodoWriteTool() && toolName != "tool") return emptyList()
    val todoArrayFromResult: JsonArray? = resultStructuredObject(result)?.firstArray(listOf("todos", "items"))
    val todoArrayFromInput: JsonArray? = input.jsonObject()?.firstArray(listOf("todos", "items"))
    val todoArray: JsonArray = todoArrayFromInput ?: todoArrayFromResult ?: return emptyList()
    val todos = parseTodos(todoArray)
    if (todos.isEmpty()) return emptyList()
    return listOf(
        ToolDetailSectionUi(
            title = null,
            todos = todos,
            lines = todoDetailLines(input.jsonObject(), resultStructuredObject(result)),
        ),
    )
}

private fun RcpToolTodoItem.toDisplayTodoItemOrNull(): TodoUi? {
    if (id.isBlank() || content.isBlank()) return null
    return TodoUi(
        content = content,
        status = todoStatusOf(status) ?: return null,
        priority = todoPriorityOf(priority) ?: return null,
    )
}

/**
 * Validates the `{ kind: "tool", toolUseId, presentation }` companion metadata a part may carry.
 * An invalid value drops the companion, so the part stays an independent card.
 */
internal fun validCompanionRelation(companion: RcpCompanionRelation?): RcpCompanionRelation? {
    if (companion == null) return null
    if (companion.kind != "tool") return null
    if (companion.toolUseId.isBlank()) return null
    if (companion.presentation != "compact" && companion.presentation != "inline") return null
    return companion
}

/**
 * Upper bound on the text an activity keeps from its streamed deltas.
 */
private const val ACTIVITY_CONTENT_MAX_CHARS = 1_200

/**
 * Appends a streamed delta to an activity's text. A blank or null delta returns the existing text
 * unchanged, and blank existing text counts as absent. Only the newest 1,200 characters are kept.
 * For example, 1,150 existing characters plus a 100-character delta gives 1,250, so the first 50
 * are dropped.
 */
internal fun appendActivityContent(
    existing: String?,
    delta: String?,
): String? {
    val append = delta?.takeIf { it.isNotBlank() } ?: return existing
    val current = existing?.takeIf { it.isNotBlank() }
    return listOfNotNull(current, append)
        .joinToString("")
        .let { if (it.length <= ACTIVITY_CONTENT_MAX_CHARS) it else it.takeLast(ACTIVITY_CONTENT_MAX_CHARS) }
}

/**
 * Folds the host's status words, in any case, into four labels. null and any unknown word count as
 * "running", so an activity is shown as running until a recognized terminal word arrives.
 */
internal fun subtaskStatus(status: String?): String = when (status?.lowercase()) {
    "success", "completed", "complete", "done" -> "completed"
    "failed", "failure", "error" -> "failed"
    "queued", "pending", "waiting" -> "waiting"
    "canceled", "cancelled" -> "cancelled"
    else -> "running"
}

/**
 * Derives the short step line of an activity from its text. Blank text gives null. When the
 * progress pattern matches, group 1 of its last match wins. Text that mentions "run started" gets
 * a fixed label. Otherwise the step is the last line, trimmed and cut to 48 characters.
 */
internal fun subtaskStep(content: String?): String? {
    val text = content?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val progress = Regex("", RegexOption.IGNORE_CASE)
        .findAll(text)
        .lastOrNull()
        ?.groupValues
        ?.getOrNull(1)
        ?.let { "$it" }
    if (progress != null) return progress
    if (text.contains("run started", ignoreCase = true)) return ""
    return text.lineSequence().lastOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.take(48)
}

/**
 * Builds the workflow card when a run starts. The id "workflow:<runId>" is the same one
 * workflowItemFromSnapshot uses. totalPhases is null when the outline has no phases, and phase
 * progress and agents are unknown at this point.
 */
internal fun workflowItemFromRun(run: RcpWorkflowRunRecord): ChatItem.WorkflowProgress = ChatItem.WorkflowProgress(
    id = "workflow:${run.workflowRunId}",
    workflowRunId = run.workflowRunId,
    title = run.workflowName,
    status = run.status,
    currentPhase = null,
    completedPhases = null,
    totalPhases = run.outline?.phases?.size?.takeIf { it > 0 },
    agents = emptyList(),
    completedAt = run.completedAt,
    errorMessage = run.error?.message,
    createdAt = run.startedAt,
    updatedAt = run.updatedAt,
)

/**
 * Builds the workflow card from a full progress snapshot. It uses the same id form as
 * workflowItemFromRun, and takes the phase counts from workflowPhaseProgress, both null when the
 * outline has no phases.
 */
internal fun workflowItemFromSnapshot(snapshot: RcpWorkflowProgressSnapshot): ChatItem.WorkflowProgress {
    val phaseProgress = snapshot.workflowPhaseProgress()
    return ChatItem.WorkflowProgress(
        id = "workflow:${snapshot.run.workflowRunId}",
        workflowRunId = snapshot.run.workflowRunId,
        title = snapshot.run.workflowName,
        status = snapshot.run.status,
        currentPhase = snapshot.currentPhase,
        completedPhases = phaseProgress?.first,
        totalPhases = phaseProgress?.second,
        agents = snapshot.agents.map { agent ->
            WorkflowAgentUi(
                title = agent.title,
                status = agent.status,
                phase = agent.phase,
                lastToolName = agent.lastToolName,
            )
        },
        completedAt = snapshot.run.completedAt,
        errorMessage = snapshot.run.error?.message,
        createdAt = snapshot.run.startedAt,
        updatedAt = snapshot.run.updatedAt,
    )
}

/**
 * Counts completed phases. A phase is complete when at least one agent belongs to it, matched by
 * the phase title or id, and every such agent has a terminal status. Example: phases p1 and p2,
 * two completed agents in p1 and one running agent in p2 give (1, 2). A phase with no agents never
 * counts.
 */
private fun RcpWorkflowProgressSnapshot.workflowPhaseProgress(): Pair<Int, Int>? {
    val phases = run.outline?.phases.orEmpty().takeIf(List<*>::isNotEmpty) ?: return null
    val agentsByPhase = buildMap<String?, MutableList<RcpWorkflowAgentRecord>> {
        agents.forEach { agent ->
            getOrPut(agent.phase) { mutableListOf() }.add(agent)
        }
    }
    val completed = phases.count { phase ->
        val phaseAgents = agentsByPhase[phase.title].orEmpty() + agentsByPhase[phase.id].orEmpty()
        phaseAgents.isNotEmpty() && phaseAgents.all { agent -> agent.status in workflowTerminalStatuses }
    }
    return completed to phases.size
}

/**
 * Statuses after which an agent no longer counts as working in workflow phase progress.
 */
private val workflowTerminalStatuses = setOf("completed", "failed", "cancelled")

/**
 * Leading whitespace is ignored, so an indented notification block still counts.
 */
private fun String.asNotificationText(): Boolean = trimStart().startsWith("<notification>")

/**
 * Group 1 of a match is used as a field name and group 2 as its value.
 */
private val NOTIF_TAG = Regex("", RegexOption.DOT_MATCHES_ALL)

/** Parses a `<notification>` block into (summary, state). */
private fun parseNotification(text: String): Pair<String, NotifState> {
    // Only the text between the first opening tag and the last closing tag is searched for fields.
    val inner = text.substringAfter("<notification>").substringBeforeLast("</notification>")
    // Each matched field is stored with its value trimmed; a later field with the same name
    // overwrites an earlier one.
    val fields =
        buildMap {
            NOTIF_TAG.findAll(inner).forEach { match ->
                if (match.groupValues.size > 2) put(match.groupValues[1], match.groupValues[2].trim())
            }
        }
    val statusRaw = (fields["status"] ?: "").lowercase()
    // The summary subject falls back from summary to task-title to agent-name.
    val sub = fields["summary"] ?: fields["task-title"] ?: fields["agent-name"]
    // Completion or success wording gives OK, and failure or error wording gives FAILED. Anything
    // else is OTHER, and the status wording is then used for the label.
    val state =
        if (statusRaw.contains("complet") || statusRaw.contains("success") || statusRaw == "") {
            NotifState.OK
        } else if (statusRaw.contains("fail") || statusRaw.contains("error")) {
            NotifState.FAILED
        } else {
            NotifState.OTHER
        }
    val source = fields["source"]
    val sourceLabel =
        when (source) {
            "exec" -> ""
            "agent" -> ""
            else -> ""
        }
    // Cancellation is only looked for when the state is neither OK nor FAILED.
    val statusLabel =
        when {
            state == NotifState.OK -> ""
            state == NotifState.FAILED -> ""
            statusRaw.contains("cancel") -> ""
            else -> statusRaw.ifEmpty { "" }
        }
    // The summary is the source and status labels, followed by the subject when there is one.
    val summary = if (sub.isNullOrBlank()) "$sourceLabel$statusLabel" else "$sourceLabel$statusLabel$sub"
    return summary to state
}

/**
 * `.` does not match a newline, so each of these captures only the rest of the line after the key.
 */
private val RUN_TERMINAL_ERRMSG = Regex("""error\.message:\s*(.+)""")
private val RUN_TERMINAL_REASON = Regex("""reason:\s*(.+)""")

/** Whether a user text part is a run-terminal notice rather than user-authored text. */
private fun isRunTerminalText(trimmed: String): Boolean = trimmed.startsWith("Previous run ended before completion.") ||
    trimmed.startsWith("User interrupted the run.")

/**
 * Summarizes a run-terminal notice found in plain text. An interrupt gives a fixed label. An
 * error.message line wins and is cut to 280 characters, a reason line comes next, and a generic
 * unfinished-run message is the last fallback.
 */
private fun summarizeRunTerminal(text: String): String {
    val head = text.trimStart()
    if (head.startsWith("User interrupted")) return ""
    RUN_TERMINAL_ERRMSG
        .find(text)
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { return it.take(280) }
    RUN_TERMINAL_REASON
        .find(text)
        ?.groupValues
        ?.get(1)
        ?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let { return "$it" }
    return "上一轮运行未完成"
}

/**
 * Maps persisted [MessageEntity]s and their structured parts into [ChatItem]s. Tool results are
 * paired with their tool uses by the tool-use id.
 */
internal fun List<MessageEntity>.toChatItems(): List<ChatItem> {
    // Parts are parsed once per entity, and the same lists serve both the result index and the
    // projection.
    val entityParts = map { it.parts() }
    // Collects tool results from every message, each tagged with the protocol id of the message
    // that holds it. A tool use can then find its result even when the result is stored in a later
    // message.
    val allResults =
        entityParts.flatMapIndexed { entityIndex, parts ->
            val entity = this[entityIndex]
            val protocolId = remoteMessageProtocolId(entity.messageId)
            parts
                .filterIsInstance<MessagePart.ToolResult>()
                .map { part -> IndexedToolResult(part, protocolId) }
        }
    // When two results share a tool-use id, associateBy keeps the last one.
    val resultById = allResults.associateBy { it.result.toolUseId }
    // Ids of every tool use in the list; a result whose use is among them is rendered on the use's
    // card and not on a card of its own.
    val toolUseIds = entityParts.flatten().filterIsInstance<MessagePart.ToolUse>().map { it.id }.toSet()
    // Companion attachments are moved under their producer cards only after every message is
    // projected, so a companion and its producer may come from different messages.
    return attachToolCompanions(
        zip(entityParts)
            .flatMap { (entity, parts) -> entity.toChatItems(parts, resultById, toolUseIds) },
    )
}

/**
 * Replay snapshots go through MessageEntity.fromSnapshot with the cache message id, so they are
 * projected exactly like rows read from Room.
 */
internal fun List<MessageSnapshot>.toChatItems(localSessionId: String): List<ChatItem> =
    map { snapshot ->
        MessageEntity.fromSnapshot(
            sessionId = localSessionId,
            snapshot = snapshot,
            messageId = remoteMessageCacheId(localSessionId, snapshot.messageId),
        )
    }.toChatItems()

/**
 * Moves an attachment whose producing tool call has its own card to directly below that card.
 * A companion whose producer card is absent stays independent, so nothing is dropped.
 */
public fun attachToolCompanions(items: List<ChatItem>): List<ChatItem> {
    // Only ToolStatus cards can produce companions; the producer is looked up by the card's call
    // id.
    val producerIds = items.filterIsInstance<ChatItem.ToolStatus>().map(ChatItem.ToolStatus::callId).toSet()
    if (producerIds.isEmpty()) return items
    // Only attachments whose producer card exists in this list are moved; the rest keep their own
    // position.
    val companions = items.filter { item -> item.companionToolUseId()?.let(producerIds::contains) == true }
    if (companions.isEmpty()) return items
    // requireNotNull cannot fail here, because the filter above kept only items with a companion
    // id found among the producers.
    val companionsByProducer = companions.groupBy { requireNotNull(it.companionToolUseId()) }
    val companionIds = companions.map { it.id }.toSet()
    // A companion is skipped at its original position and added again right after its producer.
    // Example: [image for c1, tool c1, text] becomes [tool c1, image, text]. Companions of the
    // same producer keep their original order.
    return buildList(items.size) {
        for (item in items) {
            if (item.id in companionIds) continue
            add(item)
            if (item is ChatItem.ToolStatus) {
                companionsByProducer[item.callId].orEmpty().forEach { add(it) }
            }
        }
    }
}

/**
 * Only image and file items carry a companion id.
 */
private fun ChatItem.companionToolUseId(): String? = when (this) {
    is ChatItem.ImageMessage -> companionToolUseId
    is ChatItem.FileMessage -> companionToolUseId
    else -> null
}

/**
 * Projects one stored message into items. Hidden and internal transcripts give nothing. A user
 * message with a context envelope shows references and the envelope's text in place of its text
 * parts. The other parts map one-to-one to text, thinking, tool, image and file items, with ids of
 * the form "<messageId>#<partIndex>".
 */
private fun MessageEntity.toChatItems(
    parts: List<MessagePart>,
    resultsByUseId: Map<String, IndexedToolResult>,
    toolUseIds: Set<String>,
): List<ChatItem> {
    val isUser = role == "user"
    val sourceProtocolId = remoteMessageProtocolId(messageId)
    val metadata = metadata()
    // The envelope only needs a transcript object, so a hidden visibility hides the message even
    // when the full transcript metadata is invalid.
    val transcriptEnvelope = metadata.readTranscriptEnvelope()
    val transcriptMetadata = metadata.readTranscriptMetadata()
    if (transcriptEnvelope?.visibility == "hidden" || transcriptMetadata?.isInternalTranscript() == true) {
        // Hidden and runtime-internal records do not render as history.
        return emptyList()
    }
    // Context references are only read for user messages; assistant messages always count as
    // having none.
    val context =
        if (isUser) {
            metadata.readContextReferencesMetadata()
        } else {
            ContextReferencesResult.Absent
        }
    // Renderable parts are non-blank text or any tool use or result.
    val hasRenderableParts = parts.any {
        (it is MessagePart.Text && it.text.isNotBlank()) || it is MessagePart.ToolUse || it is MessagePart.ToolResult
    }
    // Assistant thinking without a measurable duration gets a one-second floor when the message has
    // other renderable parts.
    val thinkingFloorMs = if (!isUser && hasRenderableParts) 1_000L else null
    val items = mutableListOf<ChatItem>()
    // A valid context envelope renders each reference and then the inner text; file/image
    // attachments are moved ahead of them at the end.
    if (context != ContextReferencesResult.Absent) {
        // An invalid envelope gives a single error item with the reason. A valid one gives one
        // ContextReference per reference, with ids ending "#context-<i>", followed by the
        // envelope's user text under the part index "context".
        when (context) {
            is ContextReferencesResult.Invalid ->
                items +=
                    ChatItem.ErrorMessage(
                        id = "$messageId#context-error",
                        message = "上下文引用无法显示：${context.reason}",
                        createdAt = createdAt,
                        sourceProtocolMessageId = sourceProtocolId,
                    )
            is ContextReferencesResult.Valid -> {
                context.references.forEachIndexed { referenceIndex, reference ->
                    items +=
                        ChatItem.ContextReference(
                            id = "$messageId#context-$referenceIndex",
                            source = reference.source,
                            text = reference.text,
                            selectedText = reference.selectedText,
                            comment = reference.comment,
                            createdAt = createdAt,
                            sourceProtocolMessageId = sourceProtocolId,
                        )
                }
                items +=
                    projectUserText(
                        messageId = messageId,
                        partIndex = "context",
                        text = context.userText,
                        isUser = true,
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        sourceProtocolId = sourceProtocolId,
                    )
            }
            ContextReferencesResult.Absent -> Unit
        }
    }
    // Makes sure a standalone-status transcript yields only one status item, even when the message
    // has several text parts.
    var statusProjected = false
    parts.forEachIndexed { index, part ->
        when (part) {
            is MessagePart.Text -> {
                // Text parts are skipped whenever a context envelope was found, valid or invalid,
                // because the envelope's userText already stands in for them.
                if (part.text.isNotBlank() && context is ContextReferencesResult.Absent) {
                    // Structured transcript envelopes decide first; the text checks below apply otherwise.
                    val trimmed = part.text.trimStart()
                    // The checks run in order and the first that applies wins. Standalone status
                    // comes before suppression, so a status owned by the runtime still renders as
                    // a status.
                    if (transcriptMetadata?.isStandaloneStatus() == true) {
                        if (!statusProjected) {
                            items +=
                                transcriptStatusItem(
                                    transcript = transcriptMetadata,
                                    fullText = part.text,
                                    id = "$messageId#$index",
                                    createdAt = createdAt,
                                    sourceProtocolId = sourceProtocolId,
                                )
                            statusProjected = true
                        }
                    } else if (transcriptMetadata?.suppressesTextOutput() == true) {
                        // Summary and runtime/system-owned text is not rendered.
                    } else if (isUser && part.text.isSystemReminderText()) {
                        // System reminders are never shown as user bubbles.
                    } else if (isUser && trimmed.startsWith("<runtime-recovery>")) {
                        // Runtime recovery instructions are never shown as user bubbles.
                    } else if (isUser && part.text.asNotificationText()) {
                        // A user-role notification block becomes a notification card, and its
                        // summary and state come from its fields.
                        val (summary, state) = parseNotification(part.text)
                        items += ChatItem.Notification(
                            "$messageId#$index", summary, state, createdAt, sourceProtocolId,
                        )
                    } else if (isUser && isRunTerminalText(trimmed)) {
                        // A run-terminal notice in user text becomes an error item and not a user
                        // bubble.
                        val summary = summarizeRunTerminal(part.text)
                        items += ChatItem.ErrorMessage(
                            "$messageId#$index", summary, createdAt, sourceProtocolId,
                        )
                    } else if (isUser) {
                        // User text is split into selection marks and the remaining text.
                        items +=
                            projectUserText(
                                messageId = messageId,
                                partIndex = index.toString(),
                                text = part.text,
                                isUser = isUser,
                                createdAt = createdAt,
                                updatedAt = updatedAt,
                                sourceProtocolId = sourceProtocolId,
                            )
                    } else {
                        // Assistant text is shown as-is.
                        items +=
                            projectUserText(
                                messageId = messageId,
                                partIndex = index.toString(),
                                text = part.text,
                                isUser = isUser,
                                createdAt = createdAt,
                                updatedAt = updatedAt,
                                sourceProtocolId = sourceProtocolId,
                            )
                    }
                }
            }
            is MessagePart.Thinking -> if (part.thinking.isNotBlank()) {
                // The duration runs from work start, or from creation, to the last update. When
                // there is none, the floor computed above is used, and user thinking gets no
                // floor.
                items +=
                    ChatItem.ThinkingMessage(
                        id = "$messageId#$index",
                        content = part.thinking,
                        durationMs = messageDurationMs(createdAt, updatedAt, workStartedAt) ?: thinkingFloorMs,
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        workStartedAt = workStartedAt,
                        sourceProtocolMessageId = sourceProtocolId,
                    )
            }
            is MessagePart.ToolUse -> {
                // The result may come from any message in the list; a missing result leaves the
                // tool STARTED.
                val indexedResult = resultsByUseId[part.id]
                val result = indexedResult?.result
                // Only isError == true gives FAILED; a null isError counts as completed.
                val status = when {
                    result == null -> ToolStatusType.STARTED
                    result.isError == true -> ToolStatusType.FAILED
                    else -> ToolStatusType.COMPLETED
                }
                // The result's projection is preferred over the use's, and each is taken only when
                // validOrNull accepts it.
                val projection = result?.display.validOrNull() ?: part.display.validOrNull()
                items +=
                    ChatItem.ToolStatus(
                        id = "$messageId#$index",
                        callId = part.id,
                        toolName = projection?.label ?: toolDisplayName(part.name, part.input),
                        category = projection?.category?.toDisplayCategory() ?: toolCategory(part.name),
                        status = status,
                        primaryParameter = projection?.primary?.takeIf(String::isNotBlank) ?: toolPrimaryParameter(part.name, part.input, status, result),
                        detailLines = projection?.detailLines() ?: toolDetailLines(part.name, part.input, result),
                        detailSections = projection.detailSectionsWithTodoFallback(part.name, part.input, result),
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        workStartedAt = workStartedAt,
                        sourceProtocolMessageId = sourceProtocolId,
                        relatedProtocolMessageIds = setOfNotNull(indexedResult?.sourceProtocolMessageId),
                    )
            }
            is MessagePart.ToolResult -> {
                // This result is already shown on its tool use's card, so no separate card is
                // added.
                if (part.toolUseId in toolUseIds) {
                    return@forEachIndexed
                }
                // An orphan result gets its own card under the generic name "tool" with no input,
                // so only result-based details can appear.
                val projection = part.display.validOrNull()
                items +=
                    ChatItem.ToolStatus(
                        id = "$messageId#$index",
                        callId = part.toolUseId,
                        toolName = projection?.label ?: "tool",
                        category = projection?.category?.toDisplayCategory() ?: ToolCategory.UNKNOWN,
                        status = if (part.isError == true) ToolStatusType.FAILED else ToolStatusType.COMPLETED,
                        primaryParameter = projection?.primary?.takeIf(String::isNotBlank),
                        detailLines = projection?.detailLines() ?: toolDetailLines("tool", JsonNull, part),
                        detailSections = projection.detailSectionsWithTodoFallback("tool", JsonNull, part),
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        workStartedAt = workStartedAt,
                        sourceProtocolMessageId = sourceProtocolId,
                    )
            }
            is MessagePart.Image -> {
                val source = part.source
                val fileId = source.fileId
                // Only images stored as files with a file id are shown; other image sources give
                // no item.
                if (source.type == "file" && fileId != null) {
                    val companion = validCompanionRelation(part.companion)
                    items +=
                        ChatItem.ImageMessage(
                            id = "$messageId#$index",
                            sessionId = sessionId,
                            fileId = fileId,
                            mediaType = source.mediaType,
                            size = source.size,
                            isUser = isUser,
                            companionToolUseId = companion?.toolUseId,
                            companionPresentation = companion?.presentation,
                            version = source.version,
                            displayWidth = source.displayWidth,
                            displayHeight = source.displayHeight,
                            createdAt = createdAt,
                            updatedAt = updatedAt,
                            workStartedAt = workStartedAt,
                            sourceProtocolMessageId = sourceProtocolId,
                        )
                }
            }
            is MessagePart.File -> {
                val companion = validCompanionRelation(part.companion)
                items +=
                    ChatItem.FileMessage(
                        id = "$messageId#$index",
                        sessionId = sessionId,
                        fileId = part.fileId,
                        name = part.name,
                        mediaType = part.mediaType,
                        size = part.size,
                        isUser = isUser,
                        companionToolUseId = companion?.toolUseId,
                        companionPresentation = companion?.presentation,
                        version = part.version,
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        workStartedAt = workStartedAt,
                        sourceProtocolMessageId = sourceProtocolId,
                    )
            }
            else -> Unit
        }
    }
    // With a valid context envelope, images and files are moved ahead of the references and text;
    // partition keeps the relative order inside both groups.
    return if (context is ContextReferencesResult.Valid) {
        items.partition { it is ChatItem.ImageMessage || it is ChatItem.FileMessage }.toList().flatten()
    } else {
        items
    }
}

/**
 * Reads only the visibility of the transcript object, and needs nothing else; a missing or
 * non-string visibility gives null visibility.
 */
private fun JsonElement?.readTranscriptEnvelope(): TranscriptEnvelope? {
    val transcript = this as? JsonObject ?: return null
    val payload = transcript["_dimTranscript"] as? JsonObject ?: return null
    return TranscriptEnvelope(visibility = payload.stringField("visibility"))
}

/**
 * Checks the context-reference envelope field by field. A missing envelope is Absent, and the
 * first malformed piece returns Invalid with a reason, which also ends the reference loop. The
 * version must be a non-string primitive reading "1", so the number 1 passes while the string "1"
 * is rejected.
 */
private fun JsonElement?.readContextReferencesMetadata(): ContextReferencesResult {
    val root = this as? JsonObject ?: return ContextReferencesResult.Absent
    val envelope = root[CONTEXT_REFERENCES_METADATA_KEY] ?: return ContextReferencesResult.Absent
    val payload = envelope as? JsonObject ?: return ContextReferencesResult.Invalid("metadata must be an object")
    if ((payload["version"] as? JsonPrimitive)?.takeUnless(JsonPrimitive::isString)?.content != "1") {
        return ContextReferencesResult.Invalid("unsupported metadata version")
    }
    val userText =
        (payload["userText"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
            ?: return ContextReferencesResult.Invalid("userText must be a string")
    val referencesArray =
        payload["references"] as? JsonArray
            ?: return ContextReferencesResult.Invalid("references must be an array")
    // An envelope with no references is rejected and not treated as plain text.
    if (referencesArray.isEmpty()) return ContextReferencesResult.Invalid("references must not be empty")
    val references =
        referencesArray.mapIndexed { index, raw ->
            val number = index + 1
            val item =
                raw as? JsonObject
                    ?: return ContextReferencesResult.Invalid("reference $number must be an object")
            // source must be one of CONTEXT_REFERENCE_SOURCES; any other value makes the whole
            // envelope invalid.
            val source =
                item.stringField("source")?.takeIf { it in CONTEXT_REFERENCE_SOURCES }
                    ?: return ContextReferencesResult.Invalid("reference $number has an unknown source")
            val text =
                item.stringField("text")?.takeIf(String::isNotBlank)
                    ?: return ContextReferencesResult.Invalid("reference $number requires text")
            val selectedValue = item["selectedText"]
            // A missing selectedText is null. JSON null is a non-string primitive, so an explicit
            // null makes the envelope invalid.
            val selectedText =
                when {
                    selectedValue == null -> null
                    selectedValue is JsonPrimitive && selectedValue.isString -> selectedValue.content
                    else -> return ContextReferencesResult.Invalid("reference $number selectedText must be a string")
                }
            val commentValue = item["comment"]
            // A comment is trimmed, and a blank comment becomes null; a non-string comment, JSON
            // null included, is invalid.
            val comment =
                when {
                    commentValue == null -> null
                    commentValue is JsonPrimitive && commentValue.isString -> commentValue.content.trim().takeIf(String::isNotEmpty)
                    else -> return ContextReferencesResult.Invalid("reference $number comment must be a string")
                }
            ContextReferenceMetadata(source, text, selectedText, comment)
        }
    return ContextReferencesResult.Valid(references, userText)
}

/**
 * Pulls mark blocks out of user text. Each block match needs a numeric group 1, and the first line
 * of its group 2 must fully match the header pattern, whose three groups go into ParsedMark. Later
 * lines that start with "> " become snippet lines, and the first other non-blank line becomes the
 * notes. Parsed blocks are removed from the body, while matches failing these checks stay in the
 * text.
 */
private fun parseMarkBlocks(content: String): ParsedUserText {
    val marks = mutableListOf<ParsedMark>()
    val body =
        MARK_BLOCK_PATTERN.replace(content) { match ->
            // The pattern may carry no groups; such a match is no mark and stays as it is.
            val number = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return@replace match.value
            val lines = match.groupValues[2].trim().split(*charArrayOf())
            val header = lines.firstOrNull()?.let(MARK_HEADER_PATTERN::matchEntire) ?: return@replace match.value
            val snippetLines = mutableListOf<String>()
            var notes: String? = null
            for (line in lines.drop(1)) {
                if (line.startsWith("> ")) snippetLines += line.removePrefix("> ") else if (notes == null && line.isNotBlank()) notes = line.trim()
            }
            marks +=
                ParsedMark(
                    number,
                    header.groupValues[1],
                    header.groupValues[2],
                    header.groupValues[3],
                    notes,
                    snippetLines,
                )
            ""
        }
    // The body is trimmed, so whitespace left between removed blocks doesn't produce a blank
    // bubble.
    return ParsedUserText(marks, body.trim())
}

/**
 * Blank text gives nothing, and assistant text becomes one bubble as it is. User text gives one
 * Mark item per parsed block, with ids "<messageId>#<part>-mark-<i>", followed by a bubble for the
 * remaining text when it is not blank. A missing updatedAt falls back to createdAt.
 */
private fun projectUserText(
    messageId: String,
    partIndex: String,
    text: String,
    isUser: Boolean,
    createdAt: String?,
    updatedAt: String?,
    sourceProtocolId: String?,
): List<ChatItem> {
    if (text.isBlank()) return emptyList()
    if (!isUser) return listOf(ChatItem.TextMessage("$messageId#$partIndex", false, text, createdAt.orEmpty(), updatedAt ?: createdAt.orEmpty(), sourceProtocolMessageId = sourceProtocolId))
    val parsed = parseMarkBlocks(text)
    return buildList {
        parsed.marks.forEachIndexed { markIndex, mark ->
            add(ChatItem.Mark("$messageId#$partIndex-mark-$markIndex", mark.number, mark.locator, mark.selector, mark.url, mark.textLabel, mark.notes, createdAt.orEmpty(), sourceProtocolId))
        }
        if (parsed.text.isNotBlank()) add(ChatItem.TextMessage("$messageId#$partIndex", true, parsed.text, createdAt.orEmpty(), updatedAt ?: createdAt.orEmpty(), sourceProtocolMessageId = sourceProtocolId))
    }
}

/**
 * Only text that is wholly wrapped in the reminder tags counts; a reminder inside other text still
 * shows as a user bubble.
 */
private fun String.isSystemReminderText(): Boolean {
    val text = trim()
    return text.startsWith("<system-reminder>") && text.endsWith("</system-reminder>")
}

/**
 * Returns metadata only when visibility, kind and owner are all strings from the known sets.
 * Anything else gives null, so the message's text goes through the plain-text checks.
 */
private fun JsonElement?.readTranscriptMetadata(): TranscriptMetadata? {
    val source = this as? JsonObject ?: return null
    val transcript = source["_dimTranscript"] as? JsonObject ?: return null
    val visibility = transcript.stringField("visibility") ?: return null
    val kind = transcript.stringField("kind") ?: return null
    val owner = transcript.stringField("owner") ?: return null
    if (visibility !in TRANSCRIPT_VISIBILITIES) return null
    if (kind !in TRANSCRIPT_KINDS) return null
    if (owner !in TRANSCRIPT_OWNERS) return null
    return TranscriptMetadata(
        visibility = visibility,
        kind = kind,
        owner = owner,
        taskId = transcript.stringField("taskId"),
        status = transcript.stringField("status"),
        reason = transcript.stringField("reason"),
        notice = transcript["notice"] as? JsonObject,
    )
}

/**
 * Only visible transcripts of these four kinds render as one status item in place of their text.
 */
private fun TranscriptMetadata.isStandaloneStatus(): Boolean = visibility == "visible" && (
    kind == "background_task_notification" ||
        kind == "run_terminal" ||
        kind == "steer_bundle" ||
        kind == "user_interrupt"
)

/**
 * An internal transcript drops the whole message: summary visibility or one of the internal kinds.
 */
private fun TranscriptMetadata.isInternalTranscript(): Boolean {
    if (visibility == "summary") return true
    return kind in INTERNAL_TRANSCRIPT_KINDS
}

/**
 * Text is hidden for summary visibility, runtime or system owners, and three runtime kinds; other
 * parts of the message still render.
 */
private fun TranscriptMetadata.suppressesTextOutput(): Boolean = visibility == "summary" ||
    owner == "runtime" ||
    owner == "system" ||
    kind == "subagent_result" ||
    kind == "runtime_continuation" ||
    kind == "runtime_forced_summary"

/**
 * run_terminal and user_interrupt become error items, and the other standalone kinds become
 * notification cards.
 */
private fun transcriptStatusItem(
    transcript: TranscriptMetadata,
    fullText: String,
    id: String,
    createdAt: String?,
    sourceProtocolId: String?,
): ChatItem {
    if (transcript.kind == "run_terminal" || transcript.kind == "user_interrupt") {
        return ChatItem.ErrorMessage(
            id = id,
            message = summarizeRunTerminal(transcript, fullText),
            createdAt = createdAt.orEmpty(),
            sourceProtocolMessageId = sourceProtocolId,
        )
    }
    val (content, state) = summarizeSystemNotice(transcript, fullText)
    return ChatItem.Notification(id, content, state, createdAt.orEmpty(), sourceProtocolId)
}

/**
 * Text that is itself a notification block is parsed as one. Otherwise the status comes from the
 * transcript and then from notice.params. Only "completed" and "failed" map to OK and FAILED; any
 * other status is OTHER.
 */
private fun summarizeSystemNotice(
    transcript: TranscriptMetadata,
    fullText: String,
): Pair<String, NotifState> {
    if (fullText.asNotificationText()) return parseNotification(fullText)
    val notice = transcript.notice
    val params = notice?.get("params") as? JsonObject
    val status = transcript.status ?: params?.stringField("status")
    val state = when (status) {
        "completed" -> NotifState.OK
        "failed" -> NotifState.FAILED
        else -> NotifState.OTHER
    }
    val statusLabel = when (status) {
        "completed" -> ""
        "failed" -> ""
        "cancelled" -> ""
        else -> ""
    }
    val content = when {
        // A steer bundle shows its count, read from params and then from the notice itself.
        // primitiveText also accepts numbers, so a numeric steerCount works.
        transcript.kind == "steer_bundle" -> {
            val count = params?.primitiveText("steerCount") ?: transcript.notice?.primitiveText("steerCount")
            if (count.isNullOrBlank()) "已应用 0 条队列更新。" else "$count"
        }
        else -> {
            val taskId = params?.stringField("taskId")?.takeIf(String::isNotBlank) ?: transcript.taskId?.takeIf(String::isNotBlank)
            val agentName = params?.stringField("agentName")?.takeIf(String::isNotBlank)
            val taskTitle = params?.stringField("taskTitle") ?: ""
            val toolName = params?.stringField("toolName")
            val outputBasename = params?.stringField("outputBasename")?.takeIf(String::isNotBlank)
            // An agent tool notice with an agent name comes first, then a task id with an output
            // file name, then a task id alone, and finally just the status label.
            when {
                toolName == "agent" && agentName != null -> "$agentName  $statusLabel: $taskTitle"
                taskId != null && outputBasename != null -> "$taskId $statusLabel$outputBasename"
                taskId != null -> "$taskId $statusLabel"
                else -> "$statusLabel"
            }
        }
    }
    return content to state
}

/**
 * A run-terminal transcript summary. An interrupt by kind or reason gives a fixed label. Otherwise
 * the first of these is used: the params message cut to 280 characters, the reason from the
 * transcript or params, or the text-based summary.
 */
private fun summarizeRunTerminal(
    transcript: TranscriptMetadata,
    fullText: String,
): String {
    val notice = transcript.notice
    val params = notice?.get("params") as? JsonObject
    return when {
        transcript.kind == "user_interrupt" || transcript.reason == "user_interrupt" -> ""
        else -> params?.stringField("message")?.takeIf(String::isNotBlank)?.take(280)
            ?: (transcript.reason ?: params?.stringField("reason"))?.takeIf(String::isNotBlank)?.let { "$it" }
            ?: summarizeRunTerminal(fullText)
    }
}

/**
 * stringField accepts only JSON strings. primitiveText takes the content of any primitive, so
 * numbers and booleans work, and JSON null reads as "null".
 */
private fun JsonObject.stringField(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

private fun JsonObject.primitiveText(name: String): String? = (this[name] as? JsonPrimitive)?.content

/**
 * Picks the card title from the tool name. Web search and fetch are checked before the normalized
 * name sets, so a combined name lands in the web branches. Agent tools take their title from the
 * input action. An unrecognized tool shows its raw name.
 */
private fun toolDisplayName(
    toolName: String,
    input: JsonElement? = null,
): String {
    val raw = toolName.trim().lowercase()
    val normalized = toolName.normalizedToolName()
    return when {
        isWebSearchTool(toolName) -> ""
        isWebFetchTool(toolName) -> ""
        normalized in setOf("read", "read_file", "open", "", "view") -> ""
        normalized in setOf("write", "write_file") -> ""
        normalized in setOf(
            "edit",
            "edit_file",
            "apply_patch",
            "replace",
            "update",
            "delete",
        ) -> ""
        normalized in setOf("bash", "shell", "terminal", "exec", "run_command", "exec_command") -> ""
        normalized == "grep" || normalized == "" || raw.contains("search_files") -> ""
        normalized == "glob" || normalized == "find" -> ""
        normalized == "list_files" || normalized == "" -> ""
        normalized == "ask_user_question" || normalized == "askuserquestion" -> ""
        normalized == "skill" -> ""
        normalized == "generate_image" -> ""
        toolName.isTodoWriteTool() -> ""
        normalized == "browser" -> ""
        normalized == "wait" -> ""
        normalized == "agent" || normalized == "subagent" -> input.toAgentToolName()
        else -> toolName
    }
}

/**
 * Example: work started at 10:00:00Z and updated at 10:00:02.5Z gives 2,500 ms. A zero or negative
 * gap, or a missing or unparsable end, gives null.
 */
private fun messageDurationMs(
    createdAt: String?,
    updatedAt: String?,
    workStartedAt: String?,
): Long? {
    // Duration from the first work time (or the creation time) to the last update.
    val start = parseIsoInstant(workStartedAt) ?: parseIsoInstant(createdAt) ?: return null
    val end = parseIsoInstant(updatedAt) ?: return null
    val duration = Duration.between(start, end).toMillis()
    return duration.takeIf { it > 0L }
}

/**
 * Blank or unparsable timestamps give null and don't throw.
 */
private fun parseIsoInstant(value: String?): Instant? = value
    ?.takeIf(String::isNotBlank)
    ?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * The branches are tested in order. Raw substrings catch names with prefixes, such as any name
 * containing "web_search" or "subagent". The normalized name handles the remaining exact matches.
 */
private fun toolCategory(toolName: String): ToolCategory {
    val raw = toolName.trim().lowercase()
    val normalized = toolName.normalizedToolName()
    return when {
        raw.contains("web_search") || raw.contains("search_query") || normalized == "websearch" -> ToolCategory.WEB_SEARCH
        raw.contains("web_fetch") || normalized == "webfetch" -> ToolCategory.WEB_FETCH
        normalized in setOf("read", "read_file", "open", "", "view") -> ToolCategory.READ
        normalized in setOf(
            "write",
            "write_file",
            "edit",
            "edit_file",
            "apply_patch",
            "replace",
            "update",
            "delete",
        ) -> ToolCategory.EDIT
        normalized in SEARCH_TOOL_NAMES || raw.contains("search_files") -> ToolCategory.SEARCH
        normalized in setOf(
            "bash",
            "shell",
            "terminal",
            "exec",
            "run_command",
            "exec_command",
        ) -> ToolCategory.COMMAND
        normalized == "agent" || normalized == "subagent" || raw.contains("subagent") -> ToolCategory.SUBAGENT
        normalized == "browser" -> ToolCategory.BROWSER
        else -> ToolCategory.UNKNOWN
    }
}

private fun toolPrimaryParameter(
    toolName: String,
    input: JsonElement?,
    status: ToolStatusType,
    result: MessagePart.ToolResult?,
): String? {
    val inputObject = input.jsonObject()
    val resultObject = resultStructuredObject(result)
    return when {
        isWebSearchTool(toolName) -> inputObject?.firstString(listOf("query", "search_query"))?.previewText()
        isWebFetchTool(toolName) -> inputObject?.firstString(listOf("url"))?.let { it.hostFromUrl() ?: it.previewText() }
        toolCategory(toolName) == ToolCategory.BROWSER -> browserPrimaryParameter(inputObject)?.previewText()
        isAskUserTool(toolName) -> "${inputObject.askQuestionCount()}"
        toolName.isTodoWriteTool() -> "${inputObject.todoCount(resultObject)}"
        toolName.normalizedToolName() == "wait" -> resultObject.waitPrimaryParameter().previewText()
        isSearchTool(toolName) -> inputObject?.firstString(SEARCH_QUERY_KEYS + SEARCH_PATH_KEYS)?.previewText()
        toolName.normalizedToolName() == "skill" -> inputObject?.firstString(listOf("skill_name"))?.previewText()
        toolCategory(toolName) == ToolCategory.READ || toolCategory(toolName) == ToolCategory.EDIT ->
            inputObject.readToolTarget()?.basenameFromPath()?.previewText()
        // The command preview is shown only while the tool is still running.
        toolCategory(toolName) == ToolCategory.COMMAND -> if (status == ToolStatusType.STARTED) inputObject?.commandText()?.previewText() else null
        toolCategory(toolName) == ToolCategory.SUBAGENT -> inputObject.agentPrimaryParameter()?.previewText()
        else -> null
    }
}

/**
 * Detail lines per tool kind, usually capped at SEARCH_DETAIL_MAX_LINES. Web tools list their
 * result entries, or the plain result when there are none, and search tools list summary counts
 * before their matches. Tools that fit no kind get the generic key-value lines.
 */
private fun toolDetailLines(
    toolName: String,
    input: JsonElement?,
    result: MessagePart.ToolResult?,
): List<String> {
    val inputObject = input.jsonObject()
    val resultObject = resultStructuredObject(result)
    return when {
        isWebSearchTool(toolName) || isWebFetchTool(toolName) ->
            resultObject
                .firstArray(listOf("results", "items"))
                ?.take(SEARCH_DETAIL_MAX_LINES)
                ?.map { it.jsonLine() }
                .orEmpty()
                .ifEmpty { result?.plainText()?.let(::listOf).orEmpty() }
        isSearchTool(toolName) -> {
            val summary = resultObject.summaryPairs(listOf("totalMatches", "totalFiles", "returnedMatches", "numFiles", "truncated"))
            val entries = resultObject.firstArray(listOf("matches", "results", "files"))
                ?: inputObject.firstArray(listOf("files", "paths"))
            // Summary pairs take part of the six-line budget first. For example, three summary
            // pairs leave room for three entries.
            val remaining = (SEARCH_DETAIL_MAX_LINES - summary.size).coerceAtLeast(0)
            (summary + entries.orEmpty().take(remaining).map { it.jsonLine() }).filter(String::isNotBlank)
        }
        toolName.isTodoWriteTool() -> todoDetailLines(inputObject, resultObject)
        isAskUserTool(toolName) -> askUserDetailLines(inputObject, resultObject)
        toolCategory(toolName) == ToolCategory.READ || toolCategory(toolName) == ToolCategory.EDIT ->
            inputObject.readToolTarget()?.let(::listOf).orEmpty()
        toolCategory(toolName) == ToolCategory.COMMAND -> listOfNotNull(inputObject?.commandText(), result?.plainText())
        toolCategory(toolName) == ToolCategory.SUBAGENT -> agentDetailLines(inputObject, resultObject)
        toolCategory(toolName) == ToolCategory.BROWSER -> browserDetailLines(inputObject, result)
        toolName.normalizedToolName() == "skill" -> skillDetailLines(resultObject)
        else -> genericDetailLines(inputObject, resultObject, result)
    }
}

/**
 * Skill cards show only the result's description; when there is none they show no details.
 */
private fun skillDetailLines(resultObject: JsonObject?): List<String> {
    val description = resultObject.firstString(listOf("description")) ?: return emptyList()
    return listOf(description)
}

private fun MessagePart.ToolResult.plainText(): String? = content.plainText()

/**
 * An object with a string "content" shows that string; anything else shows its JSON text. The text
 * then goes through previewText, and blank output becomes null.
 */
private fun JsonElement?.plainText(): String? {
    if (this == null || this is JsonNull) return null
    val raw =
        when (this) {
            is JsonObject -> {
                val content = this["content"] as? JsonPrimitive
                if (content != null && content.isString) content.content else toString()
            }
            is JsonPrimitive -> if (isString) content else toString()
            else -> toString()
        }
    return raw.previewText().takeIf(String::isNotBlank)
}

/**
 * The browser parameter depends on the lowercased action, and some actions add an input value such
 * as the url, ref, key or method. A missing or unknown action gives null.
 */
private fun browserPrimaryParameter(input: JsonObject?): String? {
    val action = input?.firstString(listOf("action"))?.lowercase() ?: return null
    return when (action) {
        "navigate" -> input.firstString(listOf("url"))?.let { "$it" }
        "snapshot" -> ""
        "click" -> input.firstString(listOf("ref"))?.let { "$it" } ?: ""
        "fill" -> input.firstString(listOf("ref"))?.let { "$it" } ?: ""
        "screenshot" -> ""
        "eval" -> ""
        "errors" -> ""
        "scroll" -> input.firstString(listOf("direction"))?.let { "$it" } ?: ""
        "press" -> input.firstString(listOf("key"))?.let { "$it" } ?: ""
        "console" -> ""
        "cdp" -> input.firstString(listOf("method"))?.let { "$it" } ?: ""
        "reload" -> ""
        "wait" -> input.firstString(listOf("type"))?.let { "$it" } ?: ""
        else -> null
    }
}

/**
 * Snapshot, console, errors and eval actions show the result text, and actions with no branch of
 * their own show nothing.
 */
private fun browserDetailLines(
    input: JsonObject?,
    result: MessagePart.ToolResult?,
): List<String> {
    val action = input?.firstString(listOf("action"))?.lowercase()
    return when (action) {
        "" -> {
            listOfNotNull(
                input?.firstString(listOf("method"))?.let { "method: $it" },
                (input?.get("params") as? JsonObject)?.takeIf(JsonObject::isNotEmpty)?.let { "params: $it" },
                result?.plainText(),
            ).take(SEARCH_DETAIL_MAX_LINES)
        }
        "snapshot", "console", "errors", "eval" -> listOfNotNull(result?.plainText())
        else -> emptyList()
    }
}

/**
 * The wait parameter depends on the result's reason. A timeout shows waitedMs formatted as a
 * duration, 0 when missing, and any other reason shows the generic waiting text.
 */
private fun JsonObject?.waitPrimaryParameter(): String = when (this?.firstString(listOf("reason"))) {
    "interrupted" -> ""
    "timeout" -> "${(this?.firstNumber(listOf("waitedMs")) ?: 0.0).formatWorkDuration()}"
    "notification" -> "后台任务已完成"
    "user_steer" -> ""
    else -> "等待后台任务"
}

private fun isAskUserTool(toolName: String): Boolean {
    val raw = toolName.trim().lowercase()
    val normalized = toolName.normalizedToolName()
    return raw == "askuserquestion" ||
        raw == "ask_user_question" ||
        normalized == "askuserquestion" ||
        normalized == "ask_user_question"
}

/**
 * The question count falls back to 1. A "questions" array gives its size, and a numeric primitive
 * is read as a number; "items" is tried the same way next. For example, {"questions": "3"} gives
 * 3.
 */
private fun JsonObject?.askQuestionCount(): Int {
    if (this == null) return 1
    val questionArray = this["questions"]
    if (questionArray is JsonArray) return questionArray.size
    if (questionArray is JsonPrimitive) {
        questionArray.content.toIntOrNull()?.let { return it }
    }
    val items = this["items"]
    if (items is JsonArray) return items.size
    if (items is JsonPrimitive) return items.content.toIntOrNull() ?: 1
    return 1
}

/**
 * Each question adds a line, with its header in brackets when it has one. Its answers come from
 * the result's answers object, found by the question's key field. Each answer value gets a prefix
 * that depends on whether it matches one of the question's option labels.
 */
private fun askUserDetailLines(
    input: JsonObject?,
    result: JsonObject?,
): List<String> {
    val questions = input.firstArray(listOf("questions", "items")) ?: return emptyList()
    val answers = result?.get("answers") as? JsonObject
    val lines = mutableListOf<String>()
    questions.forEach { rawQuestion ->
        val question = rawQuestion as? JsonObject ?: return@forEach
        val key = question.firstString(listOf("")) ?: ""
        val header = question.firstString(listOf("header")) ?: ""
        val questionText = question.firstString(listOf("question")) ?: ""
        lines +=
            buildString {
                if (header.isNotEmpty()) append("[$header] ")
                append(questionText)
            }
        val answer = answers?.get(key) ?: return@forEach
        val optionLabels = question.askOptionLabels()
        answer.askAnswerValues().forEach { value ->
            val prefix = if (value in optionLabels) "" else ""
            lines += "$prefix$value"
        }
    }
    return lines
}

private fun JsonObject.askOptionLabels(): Set<String> = (this["options"] as? JsonArray)
    ?.mapNotNull { (it as? JsonObject).firstString(listOf("label")) }
    ?.toSet()
    .orEmpty()

/**
 * Answer values may be an array, a single primitive or any other JSON value; blank values are
 * dropped.
 */
private fun JsonElement.askAnswerValues(): List<String> = when (this) {
    is JsonArray -> mapNotNull { item ->
        val value = (item as? JsonPrimitive)?.content ?: item.toString()
        value.trim().takeIf(String::isNotBlank)
    }
    is JsonPrimitive -> listOfNotNull(content.trim().takeIf(String::isNotBlank))
    else -> listOfNotNull(toString().trim().takeIf(String::isNotBlank))
}

private fun String.isTodoWriteTool(): Boolean {
    val raw = trim().lowercase()
    val normalized = normalizedToolName()
    return raw == "todowrite" || raw == "todo_write" || normalized == "todowrite" || normalized == "todo_write"
}

private fun JsonObject?.todoCount(resultObject: JsonObject?): Int =
    todoCountValue()
        ?: resultObject.todoCountValue()
        ?: 0

/**
 * For each key in turn, an array gives its size and a numeric primitive its value; the first key
 * that yields a number wins.
 */
private fun JsonObject?.todoCountValue(): Int? {
    if (this == null) return null
    for (key in listOf("todos", "items")) {
        val value = this[key]
        if (value is JsonArray) return value.size
        if (value is JsonPrimitive) {
            value.content.toIntOrNull()?.let { return it }
        }
    }
    return null
}

private fun todoDetailLines(
    input: JsonObject?,
    resultObject: JsonObject?,
): List<String> {
    val todoArray =
        input.firstArray(listOf("todos", "items"))
            ?: resultObject.firstArray(listOf("todos", "items"))
            ?: return emptyList()
    val todos = parseTodos(todoArray)
    return if (todos.isNotEmpty()) {
        todos.take(SEARCH_DETAIL_MAX_LINES).mapIndexed { index, todo ->
            "${index + 1}. ${todo.status.statusMark()} ${todo.content.previewText()} - ${todo.status.statusText()} - ${todo.priority.priorityName()}"
        } + omittedTodoLines(omitted = todos.size - SEARCH_DETAIL_MAX_LINES)
    } else {
        todoArray.take(SEARCH_DETAIL_MAX_LINES).map { it.jsonLine() }
    }
}

private fun TodoStatus.statusMark(): String = when (this) {
    TodoStatus.COMPLETED -> ""
    TodoStatus.IN_PROGRESS -> "[~]"
    TodoStatus.PENDING -> "[ ]"
}

private fun TodoStatus.statusText(): String = when (this) {
    TodoStatus.COMPLETED -> "completed"
    TodoStatus.IN_PROGRESS -> "in progress"
    TodoStatus.PENDING -> "pending"
}

private fun TodoPriority.priorityName(): String = when (this) {
    TodoPriority.HIGH -> "high"
    TodoPriority.MEDIUM -> "medium"
    TodoPriority.LOW -> ""
}

/**
 * Zero or negative counts add no line.
 */
private fun omittedTodoLines(omitted: Int): List<String> = if (omitted > 0) {
    listOf("... omitted $omitted items")
} else {
    emptyList()
}

/**
 * The agent tool's title comes from its input action, and unknown or missing actions share one
 * default title.
 */
private fun JsonElement?.toAgentToolName(): String = when (this.jsonObject()?.firstString(listOf("action"))?.lowercase()) {
    "cancel" -> "取消智能体任务"
    "create" -> ""
    "query_provider_model" -> "查询可用模型"
    "list" -> "查询智能体状态"
    else -> ""
}

/**
 * Create shows agent name, model and task title, and cancel shows agent name and task title,
 * joined by two spaces. Missing fields are skipped, and other actions show nothing.
 */
private fun JsonElement?.agentPrimaryParameter(): String? {
    val input = this.jsonObject() ?: return null
    return when (input.firstString(listOf("action"))?.lowercase()) {
        "create" ->
            listOfNotNull(
                input.firstString(listOf("agentName", "agent_name", "name")),
                input.firstString(listOf("modelId", "model_id")),
                input.firstString(listOf("taskTitle", "task_title", "title")),
            )
                .joinToString("  ")
                .takeIf(String::isNotBlank)
        "cancel" ->
            listOfNotNull(
                input.firstString(listOf("agentName", "agent_name", "name")),
                input.firstString(listOf("taskTitle", "task_title", "title")),
            )
                .joinToString("  ")
                .takeIf(String::isNotBlank)
        else -> null
    }
}

/**
 * List shows up to six agents from the result. query_provider_model shows the non-blank lines of
 * the result text, and create shows the first prompt-like input field.
 */
private fun agentDetailLines(
    input: JsonObject?,
    resultObject: JsonObject?,
): List<String> {
    return when (input.firstString(listOf("action"))?.lowercase()) {
        "list" -> resultObject.firstArray(listOf("agents"))?.take(SEARCH_DETAIL_MAX_LINES)?.map { it.jsonLine() }.orEmpty()
        "query_provider_model" -> resultObject.firstString(listOf("text"))?.lines()?.filter(String::isNotBlank).orEmpty()
        "create" -> listOfNotNull(input.firstString(listOf("prompt", "goal", "description", "task")))
        else -> emptyList()
    }
}

/**
 * The fallback details are up to three input pairs, then up to three result pairs, then the plain
 * result. Plain text that starts like JSON is left out, because the pairs already cover it.
 * Duplicates are removed before the six-line cap.
 */
private fun genericDetailLines(
    input: JsonObject?,
    resultObject: JsonObject?,
    result: MessagePart.ToolResult?,
): List<String> {
    val inputPairs = input?.readablePairs(HIGH_PRIORITY_SCALAR_KEYS, maxLines = 3).orEmpty()
    val resultPairs = resultObject?.readablePairs(GENERIC_RESULT_KEYS, maxLines = 3).orEmpty()
    val plainResult =
        result
            ?.plainText()
            ?.takeIf { text ->
                val trimmed = text.trimStart()
                !trimmed.startsWith("{") && !trimmed.startsWith("[")
            }
    return (inputPairs + resultPairs + listOfNotNull(plainResult))
        .distinct()
        .take(SEARCH_DETAIL_MAX_LINES)
}

private fun isWebSearchTool(toolName: String): Boolean {
    val raw = toolName.lowercase()
    val normalized = toolName.normalizedToolName()
    return raw.contains("web_search") || raw.contains("search_query") || normalized == "websearch"
}

private fun isWebFetchTool(toolName: String): Boolean {
    val raw = toolName.lowercase()
    val normalized = toolName.normalizedToolName()
    return raw.contains("web_fetch") || normalized == "webfetch"
}

private fun isSearchTool(toolName: String): Boolean {
    val raw = toolName.lowercase()
    val normalized = toolName.normalizedToolName()
    return normalized in SEARCH_TOOL_NAMES || raw.contains("search_files")
}

/**
 * An invalid URI or a URL without a host gives null, and the caller then shows the shortened URL.
 */
private fun String.hostFromUrl(): String? = runCatching { URI.create(this).host.takeIf { !it.isNullOrBlank() } }.getOrNull()

/**
 * Lowercases and trims the name, then keeps its last non-blank piece after splitting with the
 * separator pattern. When no piece is left, the whole trimmed lowercase name is used.
 */
private fun String.normalizedToolName(): String = trim().lowercase().split(Regex("")).lastOrNull { it.isNotBlank() }
    ?: trim().lowercase()

/**
 * structuredContent that is an object, or a JSON string holding one, wins. Otherwise the content's
 * nested structuredContent is used, or the content object itself.
 */
private fun resultStructuredObject(result: MessagePart.ToolResult?): JsonObject? {
    result ?: return null
    result.structuredContent.jsonObject()?.let { return it }
    val content = result.content.jsonObject() ?: return null
    return content["structuredContent"] as? JsonObject ?: content
}

/**
 * Strings that start with "{" are parsed as JSON. A parse failure, or a value that is not an
 * object, gives null.
 */
private fun JsonElement?.jsonObject(): JsonObject? {
    this ?: return null
    if (this is JsonNull) return null
    if (this is JsonObject) return this
    val primitive = this as? JsonPrimitive ?: return null
    if (!primitive.isString) return null
    val content = primitive.content.trim()
    if (!content.startsWith("{")) return null
    return runCatching { Json.parseToJsonElement(content) as? JsonObject }.getOrNull()
}

/**
 * Takes the first key whose value is a non-empty trimmed string; numbers and other non-string
 * values are skipped.
 */
private fun JsonObject?.firstString(keys: List<String>): String? {
    if (this == null) return null
    for (key in keys) {
        val value = (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()
        if (!value.isNullOrEmpty()) return value
    }
    return null
}

/**
 * Any primitive whose text parses as a number counts, so the string "1500" works as well as the
 * number 1500.
 */
private fun JsonObject?.firstNumber(keys: List<String>): Double? {
    if (this == null) return null
    for (key in keys) {
        val value = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()
        if (value != null) return value
    }
    return null
}

/**
 * One "key: value" line per present key, in key order. JSON null and blank values are skipped, and
 * arrays and objects are shown as JSON text.
 */
private fun JsonObject?.summaryPairs(keys: List<String>): List<String> {
    if (this == null) return emptyList()
    return keys.mapNotNull { key ->
        val value =
            when (val item = this[key]) {
                null, JsonNull -> null
                is JsonPrimitive -> item.content.trim()
                else -> item.toString().trim()
            }?.takeIf(String::isNotEmpty)
        value?.let { "$key: $it" }
    }
}

/**
 * Adds "key: value" lines in key order until maxLines is reached. JsonNull is an object singleton,
 * so the identity check skips explicit nulls. Values are compacted with the whitespace pattern and
 * shortened by previewText.
 */
private fun JsonObject.readablePairs(
    keys: List<String>,
    maxLines: Int,
): List<String> {
    val lines = mutableListOf<String>()
    keys.forEach { key ->
        if (lines.size >= maxLines) return@forEach
        val item = this[key] ?: return@forEach
        if (item === JsonNull) return@forEach
        val value =
            when (item) {
                is JsonPrimitive -> item.content
                else -> item.toString()
            }.replace(Regex(""), " ").trim()
        if (value.isNotBlank()) lines += "$key: ${value.previewText()}"
    }
    return lines
}

/**
 * A string command under any of the command keys wins; otherwise an argv array is joined with
 * spaces, after blank elements are dropped.
 */
private fun JsonObject?.commandText(): String? = firstString(COMMAND_KEYS)
    ?: firstArray(COMMAND_ARGV_KEYS)
        ?.mapNotNull { element -> (element as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotBlank) }
        ?.takeIf(List<String>::isNotEmpty)
        ?.joinToString(" ")

/**
 * Turns backslashes into slashes and keeps the last non-blank path segment; when no segment is
 * left, it returns the trimmed input.
 */
private fun String.basenameFromPath(): String = trim().replace('\\', '/').trimEnd(*charArrayOf()).split(*charArrayOf()).filter(String::isNotBlank).lastOrNull() ?: trim()

private const val SEARCH_DETAIL_MAX_LINES = 6

/**
 * Empty arrays are skipped, so a later key with entries can still win.
 */
private fun JsonObject?.firstArray(keys: List<String>): JsonArray? {
    if (this == null) return null
    for (key in keys) {
        val value = this[key]
        if (value is JsonArray && value.isNotEmpty()) return value
    }
    return null
}

/**
 * Searches for a path-like target in the object's own keys first, then in the nested argument
 * objects. Arrays are searched element by element, and strings holding JSON objects are parsed on
 * the way.
 */
private fun JsonElement?.readToolTarget(): String? = when (this) {
    is JsonArray ->
        firstNotNullOfOrNull { item -> item.readToolTarget() }
    else -> {
        val input = this.jsonObject() ?: return null
        input.firstString(TOOL_TARGET_KEYS)
            ?: TOOL_TARGET_NESTED_KEYS.firstNotNullOfOrNull { key -> input[key].readToolTarget() }
    }
}

/**
 * A primitive shows its content. An object shows its first path- or title-like string, or its JSON
 * text when it has none. The result is then shortened by previewText.
 */
private fun JsonElement.jsonLine(): String {
    val text =
        when (this) {
            is JsonPrimitive -> content
            is JsonObject -> firstString(listOf("path", "filePath", "file", "title", "name", "text", "content")) ?: toString()
            else -> toString()
        }
    return text.previewText()
}

/**
 * Milliseconds are truncated to whole seconds, with negatives counted as 0. For example, 125,400
 * ms is 125 s, which is 2 minutes and 5 seconds; under 60 s only seconds are shown.
 */
private fun Double.formatWorkDuration(): String {
    val seconds = (coerceAtLeast(0.0) / 1000.0).toLong()
    if (seconds < 60L) return "$seconds"
    val minutes = seconds / 60
    val remainder = seconds % 60
    return if (remainder > 0L) "$minutes$remainder" else "$minutes"
}

/**
 * Compacts the text with the whitespace pattern. Text longer than 160 characters is cut, trailing
 * space is trimmed, and "..." is appended.
 */
private fun String.previewText(): String {
    val compact = replace(Regex(""), " ").trim()
    if (compact.length <= TOOL_DETAIL_PREVIEW_CHARS) return compact
    return compact.take(TOOL_DETAIL_PREVIEW_CHARS).trimEnd() + "..."
}

private fun parseTodos(input: JsonElement): List<TodoUi> {
    val todoArray = (input as? JsonObject)?.get("todos") as? JsonArray ?: return emptyList()
    return parseTodos(todoArray)
}

/**
 * An element is kept only when it is an object with the required key string, a content-like
 * string, and a status and priority that both map to known values; any other element is skipped.
 */
private fun parseTodos(arr: JsonArray): List<TodoUi> {
    val todos = mutableListOf<TodoUi>()
    for (element in arr) {
        val item = element as? JsonObject ?: continue
        if (item.firstString(listOf("")) == null) continue
        val content = item.firstString(listOf("content", "title", "text", "description", "task")) ?: continue
        val status = todoStatusOf((item["status"] as? JsonPrimitive)?.contentOrNullStr) ?: continue
        val priority = todoPriorityOf((item["priority"] as? JsonPrimitive)?.contentOrNullStr) ?: continue
        todos += TodoUi(content, status, priority)
    }
    return todos
}

/**
 * The string content of a JSON string, or null for numbers, booleans and JSON null.
 */
internal val JsonPrimitive.contentOrNullStr: String?
    get() = if (isString) content else null

private fun todoStatusOf(value: String?): TodoStatus? = when (value) {
    "completed" -> TodoStatus.COMPLETED
    "in_progress" -> TodoStatus.IN_PROGRESS
    "pending" -> TodoStatus.PENDING
    else -> null
}

private fun todoPriorityOf(value: String?): TodoPriority? = when (value) {
    "high" -> TodoPriority.HIGH
    "medium" -> TodoPriority.MEDIUM
    "" -> TodoPriority.LOW
    else -> null
}

/**
 * The model id keeps only the part after its last "/", so "provider/model-a" gives "model-a".
 * Blank fields are dropped, and when all are blank the label is null.
 */
internal fun ChatSettingsUiState.modelConfigLabel(): String? {
    val modelId = selectedModelId?.trim()?.takeIf { it.isNotEmpty() }?.substringAfterLast("/")
    val effort = reasoningEffort?.trim()?.takeIf { it.isNotEmpty() }
    val tier = serviceTier?.trim()?.takeIf { it.isNotEmpty() }
    val mode = currentModeId?.trim()?.takeIf { it.isNotEmpty() }
    return modelConfigLabel(modelId, effort, tier, mode)
}

private fun modelConfigLabel(
    modelId: String?,
    effort: String?,
    tier: String?,
    mode: String?,
): String? = listOfNotNull(modelId, effort, tier, mode)
    .takeIf { it.isNotEmpty() }
    ?.joinToString("")

/**
 * The fixed order in which reasoning efforts are offered; effort values not in this list are never
 * offered.
 */
private val remoteReasoningEffortOrder = listOf("none", "minimal", "low", "medium", "high", "xhigh", "max")

/**
 * No options are offered for a missing capability, an unsupported one, or one in fixed mode, or
 * when it lists no efforts. The listed efforts are sorted by the fixed order. A toggleable model
 * outside budget mode whose only effort is "none" gets the pair none/on.
 */
internal fun remoteReasoningOptions(capability: RemoteModelReasoningCapability?): List<String> {
    if (capability == null || !capability.supported || capability.mode == "fixed") return emptyList()
    val rawOptions = capability.effortOptions ?: return emptyList()
    val optionSet = rawOptions.toSet()
    val ordered = remoteReasoningEffortOrder.filter { it in optionSet }
    // A toggleable model that only offers "none" is presented as an off/on switch.
    return if (capability.toggleable == true && capability.mode != "budget" && ordered == listOf("none")) {
        listOf("none", "on")
    } else {
        ordered
    }
}

/**
 * The current effort is kept when it is offered. The on/off pair defaults to "on". Otherwise the
 * highest offered effort other than "none" is chosen, or the first option when only "none" exists.
 * No options gives null. For example, [low, medium, high] with no current effort gives high.
 */
internal fun remoteResolvedReasoningSelection(
    capability: RemoteModelReasoningCapability?,
    currentEffort: String?,
): String? {
    val options = remoteReasoningOptions(capability)
    return when {
        currentEffort != null && options.contains(currentEffort) -> currentEffort
        options == listOf("none", "on") -> "on"
        else -> options.lastOrNull { it != "none" } ?: options.firstOrNull()
    }
}

/**
 * The session an event belongs to. Projection, provider-settings and session-active events and
 * connection events carry none and give null.
 */
internal fun RcpEvent.sessionId(): String? = when (this) {
    is RcpEvent.MessageUser -> sessionId
    is RcpEvent.SteerInserted -> sessionId
    is RcpEvent.TextDelta -> sessionId
    is RcpEvent.ThinkingDelta -> sessionId
    is RcpEvent.ToolStarted -> sessionId
    is RcpEvent.ToolCompleted -> sessionId
    is RcpEvent.ToolFailed -> sessionId
    is RcpEvent.PermissionRequested -> sessionId
    is RcpEvent.PermissionResolved -> sessionId
    is RcpEvent.RunStarted -> sessionId
    is RcpEvent.RunEnded -> sessionId
    is RcpEvent.RunOutput -> sessionId
    is RcpEvent.FileHistoryUpdated -> sessionId
    is RcpEvent.Error -> sessionId
    is RcpEvent.SessionUpdated -> sessionId
    is RcpEvent.SessionProjectionSnapshot -> null
    is RcpEvent.SessionProjectionUpdated -> null
    is RcpEvent.ProviderSettingsUpdated -> null
    is RcpEvent.SessionActive -> null
    is RcpEvent.AskRequested -> sessionId
    is RcpEvent.AskCancelled -> sessionId
    is RcpEvent.FileAvailable -> sessionId
    is RcpEvent.ActivityStarted -> sessionId
    is RcpEvent.ActivityUpdated -> sessionId
    is RcpEvent.ActivityEnded -> sessionId
    is RcpEvent.WorkflowStarted -> sessionId
    is RcpEvent.WorkflowUpdated -> sessionId
    is RcpEvent.WorkflowCompleted -> sessionId
    is RcpEvent.Compaction -> sessionId
    is RcpEvent.Connected, is RcpEvent.Disconnected, is RcpEvent.HostClosing -> null
}

private const val TOOL_DETAIL_PREVIEW_CHARS = 160
private const val CONTEXT_REFERENCES_METADATA_KEY = "_dimContextReferences"
private const val SUBTASK_PROGRESS_ID = "subtasks"
private const val TERMINAL_SETTLEMENT_LOG_TAG = "TerminalSettlement"

/**
 * The post-run reload tries once at once and then again after each of these delays, so there are
 * four attempts in all.
 */
@JvmField
internal val POST_RUN_REPLAY_BACKOFF_MS = longArrayOf(250L, 1_000L, 2_000L)

/**
 * Transcript metadata is accepted only when its visibility, owner and kind are all in these sets.
 */
private val TRANSCRIPT_VISIBILITIES = setOf("visible", "hidden", "summary")
private val TRANSCRIPT_OWNERS = setOf("user", "runtime", "system")
private val TRANSCRIPT_KINDS =
    setOf(
        "user_input",
        "user_steer",
        "background_task_notification",
        "user_interrupt",
        "run_terminal",
        "subagent_result",
        "steer_bundle",
        "runtime_steer",
        "runtime_continuation",
        "runtime_forced_summary",
        "tool_context",
    )
/**
 * Messages with these kinds are dropped whole, not just their text.
 */
private val INTERNAL_TRANSCRIPT_KINDS =
    setOf("subagent_result", "runtime_steer", "runtime_continuation", "runtime_forced_summary", "tool_context")
private val CONTEXT_REFERENCE_SOURCES = setOf("file", "document", "spreadsheet", "conversation", "browser")
private val MARK_BLOCK_PATTERN = Regex("")
private val MARK_HEADER_PATTERN = Regex("")
private val SEARCH_TOOL_NAMES = setOf("grep", "", "glob", "find", "list_files", "")

/**
 * Search tools take their parameter from the query keys and then the path keys, through one
 * firstString call.
 */
private val SEARCH_QUERY_KEYS = listOf("query", "search_query", "pattern")
private val SEARCH_PATH_KEYS = listOf("path", "filePath", "file_path", "file", "target")
private val TOOL_TARGET_KEYS = SEARCH_PATH_KEYS + listOf("source", "", "workingDirectory")
private val TOOL_TARGET_NESTED_KEYS =
    listOf("args", "arguments", "input", "params", "toolParams", "tool_params")
private val COMMAND_KEYS = listOf("command", "cmd", "commandPreview", "shellCommand", "script")
private val COMMAND_ARGV_KEYS = listOf("command", "commandArgv", "")
private val HIGH_PRIORITY_SCALAR_KEYS =
    listOf(
        "path",
        "filePath",
        "file_path",
        "file",
        "url",
        "query",
        "search_query",
        "pattern",
        "command",
        "cmd",
        "description",
        "goal",
        "task",
        "title",
        "name",
        "",
    )
private val GENERIC_RESULT_KEYS =
    listOf("status", "message", "error", "", "count", "items", "total")

/** The route one bind applies to; generation tells its collectors and calls from older binds. */
private data class BoundChatRoute(
    val computerId: String?,
    val projectId: String?,
    val endpointId: String,
    val sessionId: String,
    val cacheSessionId: String,
    val liveEnabled: Boolean,
    val generation: Long,
) {
    // The scope keys the pending-send store. Null computer and project ids become empty in
    // routeKey, so a route key always has four slash-separated fields.
    val scope = PendingSendScope(computerId, projectId, endpointId, sessionId)
    val routeKey = "${computerId.orEmpty()}/${projectId.orEmpty()}/$endpointId/$sessionId"
}

/**
 * State and actions of one chat screen. Messages come from Room (the connection writes history and
 * live events there); this model keeps what Room does not hold: the pending sends, the run, the
 * permission and ask requests, activities, the turn output and the session settings.
 */
class ChatViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * All host calls go through this connection, and a fake ChatConnection can stand in for it.
     */
    internal val connection: ChatConnection = ConnectionManagerChatConnection(ConnectionManager.get(application))
    internal val repository = SessionRepository.get(AppDatabase.get(application))
    internal val lifecycleCoordinator: RemoteLifecycleCoordinator? = RemoteLifecycleCoordinator.get(application)
    private val pendingSendStore = PendingSendStore.app
    internal val olderHistoryPager = OlderHistoryPager()

    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Offline)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    internal val _activeEndpointId = MutableStateFlow<String?>(null)
    val activeEndpointId: StateFlow<String?> = _activeEndpointId.asStateFlow()
    internal val _supportsSessionSteer = MutableStateFlow(false)
    val supportsSessionSteer: StateFlow<Boolean> = _supportsSessionSteer.asStateFlow()
    internal val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning.asStateFlow()
    internal val _permissions = MutableStateFlow<List<ChatItem.PermissionRequest>>(emptyList())
    val permissions: StateFlow<List<ChatItem.PermissionRequest>> = _permissions.asStateFlow()
    internal val _submittingPermissions = MutableStateFlow<Set<String>>(emptySet())
    val submittingPermissions: StateFlow<Set<String>> = _submittingPermissions.asStateFlow()
    internal val _asks = MutableStateFlow<List<RcpEvent.AskRequested>>(emptyList())
    val asks: StateFlow<List<RcpEvent.AskRequested>> = _asks.asStateFlow()
    internal val _submittingAsks = MutableStateFlow<Set<String>>(emptySet())
    val submittingAsks: StateFlow<Set<String>> = _submittingAsks.asStateFlow()
    internal val _loadingHistory = MutableStateFlow(false)
    val loadingHistory: StateFlow<Boolean> = _loadingHistory.asStateFlow()
    internal val _routeAvailability = MutableStateFlow<ChatRouteAvailability>(ChatRouteAvailability.Recovering)
    internal val routeAvailability: StateFlow<ChatRouteAvailability> = _routeAvailability.asStateFlow()
    internal val _connectionRetryAvailable = MutableStateFlow(false)
    val connectionRetryAvailable: StateFlow<Boolean> = _connectionRetryAvailable.asStateFlow()
    internal val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()
    internal val _roomItems = MutableStateFlow<List<ChatItem>>(emptyList())
    internal val _historyObservationPending = MutableStateFlow(true)
    val historyObservationPending: StateFlow<Boolean> = _historyObservationPending.asStateFlow()
    internal val _title = MutableStateFlow<String?>(null)
    val title: StateFlow<String?> = _title.asStateFlow()
    internal val _settings = MutableStateFlow(ChatSettingsUiState())
    val settings: StateFlow<ChatSettingsUiState> = _settings.asStateFlow()
    internal val _readOnly = MutableStateFlow(false)
    val readOnly: StateFlow<Boolean> = _readOnly.asStateFlow()
    internal val _activeTurnClock = MutableStateFlow<ActiveTurnClock?>(null)
    internal val activeTurnClock: StateFlow<ActiveTurnClock?> = _activeTurnClock.asStateFlow()
    internal val _turnOutput = MutableStateFlow<RcpTurnOutput?>(null)
    val turnOutput: StateFlow<RcpTurnOutput?> = _turnOutput.asStateFlow()
    internal val _fileHistoryActionPending = MutableStateFlow(false)
    val fileHistoryActionPending: StateFlow<Boolean> = _fileHistoryActionPending.asStateFlow()
    private val _pendingSends = MutableStateFlow<List<PendingSend>>(emptyList())
    val pendingSends: StateFlow<List<PendingSend>> = _pendingSends.asStateFlow()
    private val _queuedSendEdit = MutableStateFlow<QueuedSendEdit?>(null)
    val queuedSendEdit: StateFlow<QueuedSendEdit?> = _queuedSendEdit.asStateFlow()
    private val _composerDraftRecovery = MutableStateFlow<ComposerDraftRecovery?>(null)
    internal val composerDraftRecovery: StateFlow<ComposerDraftRecovery?> = _composerDraftRecovery.asStateFlow()
    private val _authoritativeReplayRevision = MutableStateFlow(0L)
    val authoritativeReplayRevision: StateFlow<Long> = _authoritativeReplayRevision.asStateFlow()
    private val _remoteHistoryAuthority = MutableStateFlow(RemoteHistoryAuthority.PENDING)
    val remoteHistoryAuthority: StateFlow<RemoteHistoryAuthority> = _remoteHistoryAuthority.asStateFlow()
    private val _historyErrorMessage = MutableStateFlow<String?>(null)
    val historyErrorMessage: StateFlow<String?> = _historyErrorMessage.asStateFlow()
    val olderHistoryState: StateFlow<OlderHistoryState> = olderHistoryPager.state
    /**
     * One buffer slot lets tryEmit in sendMessage succeed without suspending while the slot is
     * free; when it is taken, tryEmit returns false and that emission is lost.
     */
    private val _scrollToBottom = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** Emits when the user sends, so the list follows the new message. */
    val scrollToBottom: SharedFlow<Unit> = _scrollToBottom.asSharedFlow()
    private val _subtasks = MutableStateFlow<List<SubtaskTask>>(emptyList())
    private val _workflows = MutableStateFlow<List<ChatItem.WorkflowProgress>>(emptyList())
    private val _liveFiles = MutableStateFlow<List<ChatItem>>(emptyList())
    private val baseItemsCombiner = BaseItemsCombiner()

    /**
     * The visible list. Room history and pending sends go through baseItemsCombiner first. Live
     * files and progress cards are then merged in, with the subtask card added only when there are
     * subtasks and placed before the workflow cards. Eager sharing keeps the list computed even
     * before the UI collects it.
     */
    val items: StateFlow<List<ChatItem>> = combine(
        combine(_roomItems, _pendingSends, ::Pair),
        _liveFiles,
        _subtasks,
        _workflows,
    ) { (room, pending), liveFiles, subtasks, workflows ->
        val base = baseItemsCombiner(room, pending, emptyList())
        val progress = buildList<ChatItem> {
            if (subtasks.isNotEmpty()) add(ChatItem.SubtaskProgress(tasks = subtasks))
            addAll(workflows)
        }
        combineChatItems(
            base,
            room,
            liveFiles.filterIsInstance<ChatItem.ImageMessage>(),
            liveFiles.filterIsInstance<ChatItem.FileMessage>(),
            progress,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Plain fields shared with bindChatSession and the Room observer; bind clears them through
     * resetSessionState whenever the cache session changes.
     */
    internal var historyLoaded = false
    internal var replayBaselineProjectionVersion: Long? = null
    internal var sessionProjectionVersion: Long? = null
    internal var awaitingReconnectState = false
    internal var sessionExecutionStatus: String? = null
    internal var sessionRemoved = false
    internal var postRunReplayFailed = false
    internal var observedRoomMessageIds: Set<String> = emptySet()
    internal var observedRoomSourceItemIds: Set<String> = emptySet()
    internal var observedRoomProtocolMessageIds: Set<String> = emptySet()
    /**
     * Compared with TerminalSettlementTarget.minimumRoomObservationGeneration to tell whether Room
     * has emitted since a replay was started.
     */
    internal var roomObservationGeneration = 0L

    /**
     * The current route. Every coroutine compares the generation it captured with this route's
     * generation before writing state.
     */
    private var bound: BoundChatRoute? = null
    /**
     * Increases by one on each bind that applies, so the results of older binds are recognized and
     * dropped.
     */
    private var scopeGeneration = 0L
    private var bindJob: Job? = null
    private var historyJob: Job? = null
    private var flushJob: Job? = null
    /**
     * Starts at -1 so the first refresh of any generation runs; it then allows one background
     * settings refresh per bind.
     */
    private var settingsRefreshedGeneration = -1L
    /**
     * Increases for each file-history action, so only the newest action's result is applied.
     */
    private var fileHistoryActionGeneration = 0L
    private var composerDraftRecoveryId = 0L
    /** Set when the host accepted a submit and its run has not been seen yet; holds the next flush. */
    private var acceptedSubmitBarrier = false
    /**
     * When set, the send flush waits until Room shows the replay that follows a run's end.
     */
    private var terminalSettlementTarget: TerminalSettlementTarget? = null

    /**
     * Binds the screen to a route. Returns false when this route is already bound and live (nothing
     * new was applied), so the caller replays the visible session instead.
     */
    fun bind(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
        liveEnabled: Boolean = true,
    ): Boolean {
        // A rebind to the same route with the same live mode, while its bind job still runs,
        // changes nothing and returns false.
        val current = bound
        if (
            current != null && bindJob?.isActive == true && current.liveEnabled == liveEnabled &&
            current.computerId == computerId && current.projectId == projectId &&
            current.endpointId == endpointId && current.sessionId == sessionId
        ) return false
        // Jobs of the old bind are cancelled before the generation changes; their results would be
        // dropped by currentRoute in any case.
        bindJob?.cancel()
        historyJob?.cancel()
        flushJob?.cancel()
        scopeGeneration += 1
        val route = BoundChatRoute(
            computerId,
            projectId,
            endpointId,
            sessionId,
            remoteSessionCacheId(computerId, projectId, endpointId, sessionId),
            liveEnabled,
            scopeGeneration,
        )
        // State is reset only when the cache session changes; a rebind of the same session, such
        // as a live-mode switch, keeps what is shown.
        if (current?.cacheSessionId != route.cacheSessionId) resetSessionState()
        bound = route
        // Pending sends come from the app-wide store for this scope, so they outlive the screen.
        _pendingSends.value = pendingSendStore.get(route.scope)
        // A live route starts as Recovering until history is applied; a route that is not live
        // counts as Live at once.
        _routeAvailability.value = if (liveEnabled) ChatRouteAvailability.Recovering else ChatRouteAvailability.Live
        bindJob = viewModelScope.launch {
            bindChatSession(
                liveEnabled,
                this@ChatViewModel,
                route.cacheSessionId,
                computerId,
                projectId,
                endpointId,
                sessionId,
                route.generation,
            )
        }
        return true
    }

    /**
     * Clears everything tied to the previous session. Pending sends are not cleared here, because
     * bind reloads them from the store for the new scope.
     */
    private fun resetSessionState() {
        _roomItems.value = emptyList()
        _historyObservationPending.value = true
        _title.value = null
        _settings.value = ChatSettingsUiState()
        _readOnly.value = false
        _isRunning.value = false
        _activeTurnClock.value = null
        _turnOutput.value = null
        _fileHistoryActionPending.value = false
        _permissions.value = emptyList()
        _submittingPermissions.value = emptySet()
        _asks.value = emptyList()
        _submittingAsks.value = emptySet()
        _errorMessage.value = null
        _historyErrorMessage.value = null
        _connectionRetryAvailable.value = false
        _remoteHistoryAuthority.value = RemoteHistoryAuthority.PENDING
        _subtasks.value = emptyList()
        _workflows.value = emptyList()
        _liveFiles.value = emptyList()
        _queuedSendEdit.value = null
        historyLoaded = false
        replayBaselineProjectionVersion = null
        sessionProjectionVersion = null
        awaitingReconnectState = false
        sessionExecutionStatus = null
        sessionRemoved = false
        postRunReplayFailed = false
        acceptedSubmitBarrier = false
        terminalSettlementTarget = null
        olderHistoryPager.reset(hasMore = false, beforeMessageId = null)
    }

    /**
     * Returns the bound route only while it still has this generation; null means the caller's
     * bind has been replaced.
     */
    private fun currentRoute(generation: Long): BoundChatRoute? = bound?.takeIf { it.generation == generation }

    /** Registers the visible chat with the lifecycle, so its replay admissions are kept. */
    fun registerVisibleChat(computerId: String?, projectId: String?, endpointId: String, sessionId: String): UUID? {
        if (computerId.isNullOrBlank()) return null
        val routeKey = "$computerId/${projectId.orEmpty()}/$endpointId/$sessionId"
        return lifecycleCoordinator?.registerVisibleChat(routeKey)
    }

    fun unregisterVisibleChat(registrationId: UUID) {
        lifecycleCoordinator?.unregisterVisibleChat(registrationId)
    }

    /**
     * Called when the screen leaves a route. Nothing in this tree carries a visible-session
     * heartbeat to the host, so there is nothing queued to flush.
     */
    fun flushVisibleSessionHeartbeat() = Unit

    /** Reloads the bound session's latest history, as when the screen comes back to it. */
    fun replayVisibleSession() {
        // Forces a reload even when history is already loaded; routes that are not live never
        // reload.
        val route = bound ?: return
        if (!route.liveEnabled) return
        loadHistoryIfNeeded(route.computerId, route.projectId, route.endpointId, route.sessionId, route.cacheSessionId, route.generation, force = true)
    }

    /**
     * The store is the owner of pending sends: the transform runs on the store's list, and the
     * flow mirrors the result. With no route bound nothing changes.
     */
    internal fun updatePending(transform: (List<PendingSend>) -> List<PendingSend>) {
        val route = bound ?: return
        _pendingSends.value = pendingSendStore.update(route.scope, transform)
    }

    // ---- history ----

    internal fun loadHistoryIfNeeded(
        boundComputerId: String?,
        boundProjectId: String?,
        boundEndpointId: String,
        boundSessionId: String?,
        boundCacheSessionId: String?,
        boundScopeGeneration: Long,
        force: Boolean = false,
    ) {
        // Unless forced, the load is skipped once history is loaded or while a load is running; a
        // forced load cancels the running one.
        val route = currentRoute(boundScopeGeneration) ?: return
        if (!force && (historyLoaded || historyJob?.isActive == true)) return
        historyJob?.cancel()
        historyJob = viewModelScope.launch { loadHistory(route) }
    }

    /**
     * Loads and applies the latest history window under a replay token from the lifecycle
     * coordinator. A Skipped admission loads nothing. An Unavailable admission marks the route
     * terminal, using only the cached history, and offers a retry when the reason allows one.
     * Routes without a computer id load without a token.
     */
    private suspend fun loadHistory(route: BoundChatRoute) {
        _loadingHistory.value = true
        var token: ReplayToken? = null
        try {
            val coordinator = lifecycleCoordinator
            if (coordinator != null && !route.computerId.isNullOrBlank()) {
                when (val admission = coordinator.acquireReplayToken(route.computerId, route.routeKey)) {
                    is ReplayAdmissionResult.Admitted -> token = admission.token
                    ReplayAdmissionResult.Skipped -> return
                    is ReplayAdmissionResult.Unavailable -> {
                        _routeAvailability.value = ChatRouteAvailability.TerminalCached(admission.reason, admission.retryable)
                        _connectionRetryAvailable.value = admission.retryable
                        return
                    }
                }
            }
            // Once anything has been shown, the new window is merged in; the first load replaces
            // the window.
            val mode = if (historyLoaded || _roomItems.value.isNotEmpty()) {
                HistoryApplyMode.MERGE_LATEST_WINDOW
            } else {
                HistoryApplyMode.REPLACE_LATEST_WINDOW
            }
            val replay = connection.loadSession(
                route.computerId.orEmpty(),
                route.projectId.orEmpty(),
                route.endpointId,
                route.sessionId,
                mode,
                token,
            )
            // The token is completed and cleared before applying, so the catch block can't report
            // the same token a second time.
            token?.let { lifecycleCoordinator?.completeReplay(it, ReplayOutcome.SUCCESS) }
            token = null
            if (currentRoute(route.generation) == null) return
            applyReplay(route, replay)
        } catch (error: Throwable) {
            // Cancellation also reports the token as ERROR before it is rethrown, so the
            // coordinator never keeps an open replay.
            token?.let { lifecycleCoordinator?.completeReplay(it, ReplayOutcome.ERROR) }
            if (error is CancellationException) throw error
            if (currentRoute(route.generation) == null) return
            _historyErrorMessage.value = "加载历史失败: ${error.message}"
            _connectionRetryAvailable.value = true
        } finally {
            // Only the current bind clears the loading flag; a cancelled old load must not clear
            // the flag of a newer one.
            if (currentRoute(route.generation) != null) _loadingHistory.value = false
        }
    }

    /**
     * Applies an authoritative replay. The order matters: pending sends are first reconciled by
     * replay ids, then by echoes in the room, then steering and sending sends are adjusted when
     * the replay reports a status. isRunning is set only while connected to the same endpoint.
     * Finally the queue is either flushed or held for terminal settlement.
     */
    private fun applyReplay(route: BoundChatRoute, replay: ChatSessionReplay, settleAfterObservation: Long? = null) {
        historyLoaded = true
        postRunReplayFailed = false
        _historyErrorMessage.value = null
        _connectionRetryAvailable.value = false
        _routeAvailability.value = ChatRouteAvailability.Live
        _remoteHistoryAuthority.value =
            if (replay.messages.isEmpty()) RemoteHistoryAuthority.EMPTY else RemoteHistoryAuthority.NON_EMPTY
        // Increases on every applied replay, so each one can be told apart from the previous one.
        _authoritativeReplayRevision.value += 1
        olderHistoryPager.reset(replay.hasMore, replay.beforeMessageId)
        updatePending(LoadHistorySnapshotReconcile(replay))
        updatePending(LoadHistoryRoomReconcile(replay.messages.toChatItems(route.cacheSessionId)))
        replay.executionStatus?.let { status ->
            sessionExecutionStatus = status
            updatePending(LoadHistorySteeringReconcile(replay, status))
            updatePending(LoadHistorySendingReconcile(replay, status))
            _isRunning.value = isExecutionInFlight(status) &&
                _connectionState.value is ConnectionState.Connected && _activeEndpointId.value == route.endpointId
            // A host that is not running can't still owe the run of an accepted submit, so the
            // barrier is lifted.
            if (!isExecutionInFlight(status)) acceptedSubmitBarrier = false
        }
        // Host timing restarts the turn clock from the device's elapsed-realtime clock. Without
        // host timing, the old clock is kept only while the run is still in flight.
        _activeTurnClock.value = replay.activeTurnTiming?.let {
            ActiveTurnClock(it.anchorMessageId, it.elapsedMs, SystemClock.elapsedRealtime())
        } ?: _activeTurnClock.value?.takeIf { _isRunning.value }
        replay.latestTurnOutput?.let { output ->
            if (shouldApplyTurnOutput(_turnOutput.value, output, authoritativeReplay = true)) _turnOutput.value = output
        }
        // Activities are replaced only when the replay's execution state is current; otherwise the
        // live ones are kept.
        if (replay.executionStateCurrent) {
            _subtasks.value = replay.activeActivities.map { activity ->
                SubtaskTask(
                    id = activity.id,
                    kind = activity.kind,
                    title = activity.label ?: activity.taskTitle ?: activity.agentName ?: activity.kind,
                    status = subtaskStatus(activity.status),
                    step = subtaskStep(activity.content).orEmpty(),
                    agentName = activity.agentName,
                    taskTitle = activity.taskTitle,
                    taskId = activity.taskId,
                    modelLabel = activity.modelLabel,
                    externalAgentType = activity.externalAgentType,
                    startedAt = activity.startedAt,
                    content = activity.content,
                )
            }
        }
        if (settleAfterObservation != null) {
            // The queue waits until Room shows the replayed turn, so a follow-up lands after it.
            // Room's snapshot of the stored replay may already have come before the replay returned.
            terminalSettlementTarget = TerminalSettlementTarget(
                route.generation,
                settleAfterObservation + 1,
                replay.messages.mapTo(linkedSetOf()) { it.messageId },
            )
            tryCommitTerminalSettlement()
        } else if (!awaitingReconnectState && !_isRunning.value) {
            startSendFlush()
        }
    }

    /** After a run ends: reload the latest window, then send what was queued behind the run. */
    internal fun refreshHistoryThenFlush() {
        // Reloads the latest window after a run ends, with attempts after 0, 250, 1,000 and 2,000
        // ms. Only when the fourth attempt (index 3, equal to the backoff count) fails is
        // postRunReplayFailed set. A success applies the replay with settlement, so queued sends
        // wait for Room.
        val route = bound ?: return
        if (!route.liveEnabled || _connectionState.value !is ConnectionState.Connected) return
        historyJob?.cancel()
        historyJob = viewModelScope.launch {
            for ((attempt, backoff) in (listOf(0L) + POST_RUN_REPLAY_BACKOFF_MS.toList()).withIndex()) {
                if (backoff > 0) delay(backoff)
                try {
                    // Captured before the request, so an emission from Room that happens during
                    // the request still counts as seen after it.
                    val observedBeforeLoad = roomObservationGeneration
                    val replay = connection.loadSession(
                        route.computerId.orEmpty(),
                        route.projectId.orEmpty(),
                        route.endpointId,
                        route.sessionId,
                        HistoryApplyMode.MERGE_LATEST_WINDOW,
                    )
                    if (currentRoute(route.generation) == null) return@launch
                    applyReplay(route, replay, settleAfterObservation = observedBeforeLoad)
                    return@launch
                } catch (error: Throwable) {
                    if (error is CancellationException) throw error
                    if (attempt == POST_RUN_REPLAY_BACKOFF_MS.size) postRunReplayFailed = true
                }
            }
        }
    }

    /**
     * Releases the queue after a run ends, but only when Room has emitted after the replay started
     * and shows every message id of the replay. A target from an older bind is dropped without
     * flushing. Returns whether the flush was started.
     */
    internal fun tryCommitTerminalSettlement(): Boolean {
        val target = terminalSettlementTarget ?: return false
        if (target.rootGeneration != scopeGeneration) {
            terminalSettlementTarget = null
            return false
        }
        if (roomObservationGeneration < target.minimumRoomObservationGeneration) return false
        if (!observedRoomProtocolMessageIds.containsAll(target.expectedProtocolMessageIds)) return false
        terminalSettlementTarget = null
        Log.d("TerminalSettlement", "committed generation=${target.rootGeneration}")
        startSendFlush()
        return true
    }

    /**
     * A projection that shows a run in flight means the accepted submit has started its run, so
     * the barrier is lifted.
     */
    internal fun clearAcceptedSubmitBarrierOnProjection(projectionVersion: Long?, executionStatus: String?) {
        if (projectionVersion != null && isExecutionInFlight(executionStatus)) acceptedSubmitBarrier = false
    }

    // ---- sending ----

    /** Queues a message; it is sent at once unless a run or a reconnect holds the queue. */
    fun sendMessage(text: String, attachments: List<OutgoingAttachment>) {
        // Text is trimmed. An empty text is allowed when attachments exist, and a send with
        // neither is ignored. The send is anchored to the last room item, or to an empty id when
        // the room is empty.
        val route = bound ?: return
        val submittedText = text.trim()
        if (submittedText.isEmpty() && attachments.isEmpty()) return
        updatePending(
            PendingSendAppender(
                UUID.randomUUID().toString(),
                submittedText,
                _roomItems.value.lastOrNull()?.id.orEmpty(),
                attachments,
                route.scope,
            ),
        )
        _scrollToBottom.tryEmit(Unit)
        startSendFlush()
    }

    /**
     * Only one flush loop runs at a time; a call during a running flush does nothing, and that
     * flush picks up the new sends.
     */
    internal fun startSendFlush() {
        val route = bound ?: return
        if (flushJob?.isActive == true) return
        flushJob = viewModelScope.launch { flushPendingSends(route) }
    }

    /**
     * Sends queued messages one at a time. The loop stops when the route is replaced, not live,
     * reconnecting, running, settling or disconnected, or when it points at another endpoint. It
     * also stops while a submit awaits its run or any send is SENDING. After a success the barrier
     * ends the next iteration, so at most one submit is sent per flush.
     */
    private suspend fun flushPendingSends(route: BoundChatRoute) {
        while (currentRoute(route.generation) != null) {
            if (
                !route.liveEnabled || awaitingReconnectState || acceptedSubmitBarrier || _isRunning.value ||
                terminalSettlementTarget != null ||
                _connectionState.value !is ConnectionState.Connected || _activeEndpointId.value != route.endpointId
            ) return
            val pending = pendingSendStore.get(route.scope)
            if (pending.any { it.state == PendingSendState.SENDING }) return
            // The first QUEUED send is picked, except the one being edited; the sends behind it
            // wait.
            val next = pending.firstOrNull {
                it.state == PendingSendState.QUEUED && it.clientId != _queuedSendEdit.value?.clientId
            } ?: return
            // The send is re-anchored to the current last room item, so its bubble appears after
            // what the room shows now.
            updatePending(MarkPendingSending(next.clientId, _roomItems.value.lastOrNull()?.id ?: next.anchorItemId.orEmpty()))
            try {
                connection.submitWithAttachments(
                    route.computerId.orEmpty(),
                    route.projectId.orEmpty(),
                    route.endpointId,
                    route.sessionId,
                    next.text,
                    next.clientId,
                    next.attachments,
                )
                updatePending(MarkPendingState(next.clientId, PendingSendState.SENT))
                acceptedSubmitBarrier = true
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                // A failure marks the send FAILED and ends the flush, so later sends wait until
                // retrySend or the next flush trigger.
                updatePending(MarkPendingState(next.clientId, PendingSendState.FAILED))
                _errorMessage.value = "发送失败: ${error.message}"
                return
            }
        }
    }

    /** A failed send goes back to the queue and is flushed again. */
    fun retrySend(clientId: String) {
        // The failed send goes back through the retry transform, and a flush is started at once.
        updatePending(ChatViewModelRetrySend(clientId))
        startSendFlush()
    }

    fun beginQueuedSendEdit(clientId: String) {
        val route = bound ?: return
        // Nothing starts when another edit is active or the send is no longer QUEUED. The draft
        // recovery id increases, so the composer can tell this draft from earlier ones.
        val send = editableQueuedSend(_pendingSends.value, clientId, _queuedSendEdit.value != null) ?: return
        _queuedSendEdit.value = QueuedSendEdit(clientId, route.scope)
        composerDraftRecoveryId += 1
        _composerDraftRecovery.value = ComposerDraftRecovery(composerDraftRecoveryId, send.text, send.attachments, openModelPicker = false)
    }

    fun cancelQueuedSendEdit() {
        if (_queuedSendEdit.value == null) return
        _queuedSendEdit.value = null
        // The edited send may now be flushed again.
        startSendFlush()
    }

    /** Saves the composer text into the queued send being edited; false when it is gone. */
    fun saveQueuedSendEdit(text: String, attachments: List<OutgoingAttachment>): Boolean {
        val edit = _queuedSendEdit.value ?: return false
        // An empty text falls back to text built from the attachments; when that is empty too,
        // nothing is saved and the edit stays open.
        val submittedText = text.trim().ifEmpty { attachments.joinToString(transform = ChatViewModelSaveQueuedSendEditSubmittedText()) }
        if (submittedText.isEmpty()) return false
        val updated = Ref.BooleanRef()
        // The BooleanRef is passed into the store transform, and its final value is what this
        // method returns.
        _pendingSends.value = pendingSendStore.update(edit.scope, ChatViewModelSaveQueuedSendEdit(edit, updated, submittedText, attachments))
        _queuedSendEdit.value = null
        startSendFlush()
        return updated.element
    }

    fun removeQueuedSend(clientId: String) {
        // Removing the send that is being edited also closes the edit.
        if (_queuedSendEdit.value?.clientId == clientId) _queuedSendEdit.value = null
        updatePending(ChatViewModelRemoveQueuedSend(clientId))
    }

    /** Inserts a queued message into the running turn; it goes back to the queue if refused. */
    fun steerQueuedSend(clientId: String) {
        // Steering needs host support and a QUEUED send. The send is moved to steering before the
        // request. A refused request or an error puts it back in the queue, unless the bind was
        // replaced in the meantime.
        val route = bound ?: return
        if (!_supportsSessionSteer.value) return
        val send = _pendingSends.value.firstOrNull { it.clientId == clientId && it.state == PendingSendState.QUEUED } ?: return
        if (_queuedSendEdit.value?.clientId == clientId) _queuedSendEdit.value = null
        updatePending(SteerQueuedSendTransform(clientId))
        viewModelScope.launch {
            val accepted = try {
                connection.steer(
                    route.computerId.orEmpty(),
                    route.projectId.orEmpty(),
                    route.endpointId,
                    route.sessionId,
                    send.text,
                    clientId,
                    send.attachments,
                )
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                _errorMessage.value = "插入失败: ${error.message}"
                false
            }
            if (!accepted && currentRoute(route.generation) != null) updatePending(ChatViewModelRevertSteerToQueue(clientId))
        }
    }

    fun consumeComposerDraftRecovery(token: Long) {
        // Only the current draft is cleared; an old token doesn't clear a newer draft.
        if (_composerDraftRecovery.value?.id == token) _composerDraftRecovery.value = null
    }

    // ---- run, permissions, asks, activities ----

    fun stopRun() {
        // Only sends the cancel request; local run state changes when the RunEnded event arrives.
        val route = bound ?: return
        viewModelScope.launch {
            try {
                connection.cancelRun(route.endpointId, route.sessionId)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                _errorMessage.value = "停止失败: ${error.message}"
            }
        }
    }

    fun approvePermission(requestId: String) = resolvePermission(requestId, "allow_once", remember = false)

    fun approveAlwaysPermission(requestId: String) = resolvePermission(requestId, "allow_all", remember = true)

    fun denyPermission(requestId: String) = resolvePermission(requestId, "reject_once", remember = false)

    /** Sends the id of the request's option of this kind (the kind itself when it has none). */
    private fun resolvePermission(requestId: String, kind: String, remember: Boolean) {
        // A tap on a request that is already being submitted is ignored. The decision sent is the
        // id of the request's first option of this kind, or the kind itself. On success the
        // request is removed; on failure it stays, so the user can try again.
        val route = bound ?: return
        val request = _permissions.value.firstOrNull { it.requestId == requestId } ?: return
        if (requestId in _submittingPermissions.value) return
        val decision = request.options.firstOrNull { it.kind == kind }?.id ?: kind
        _submittingPermissions.value += requestId
        viewModelScope.launch {
            try {
                connection.resolvePermission(route.endpointId, route.sessionId, requestId, decision, remember)
                _permissions.value = _permissions.value.filterNot { it.requestId == requestId }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                _errorMessage.value = "授权失败: ${error.message}"
            } finally {
                _submittingPermissions.value -= requestId
            }
        }
    }

    fun answerAsk(askId: String, answers: Map<String, List<String>>) = respondAsk(askId) { route ->
        connection.answerAsk(route.endpointId, route.sessionId, askId, answers)
    }

    fun cancelAsk(askId: String) = respondAsk(askId) { route ->
        connection.cancelAsk(route.endpointId, route.sessionId, askId)
    }

    /**
     * Same guard as for permissions: one submission per ask at a time. The ask is removed only
     * after the host call succeeds.
     */
    private fun respondAsk(askId: String, block: suspend (BoundChatRoute) -> Unit) {
        val route = bound ?: return
        if (askId in _submittingAsks.value) return
        _submittingAsks.value += askId
        viewModelScope.launch {
            try {
                block(route)
                _asks.value = _asks.value.filterNot { it.askId == askId }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                _errorMessage.value = "回答失败: ${error.message}"
            } finally {
                _submittingAsks.value -= askId
            }
        }
    }

    /**
     * Sends the activity's id and kind; the card changes when activity events arrive.
     */
    fun cancelActivity(task: SubtaskTask) {
        val route = bound ?: return
        viewModelScope.launch {
            try {
                connection.cancelActivity(route.endpointId, route.sessionId, task.id, task.kind)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                _errorMessage.value = "停止失败: ${error.message}"
            }
        }
    }

    /** Applies one live event of the bound session (Room applies the message content itself). */
    internal fun handleLiveEvent(event: RcpEvent) {
        // Each event changes only its own state. A run start lifts the submit barrier. A run end
        // clears the turn clock, permissions and asks, then reloads history before flushing.
        // Output and file-history events keep the revision order. Requests and asks are added once
        // per id. Activity and workflow events update their cards in place.
        when (event) {
            is RcpEvent.RunStarted -> {
                acceptedSubmitBarrier = false
                sessionExecutionStatus = "running"
                _isRunning.value = true
                event.activeTurnTiming?.let { applyTurnTiming(it) }
            }
            is RcpEvent.RunEnded -> {
                acceptedSubmitBarrier = false
                sessionExecutionStatus = "idle"
                _isRunning.value = false
                _activeTurnClock.value = null
                _permissions.value = emptyList()
                _asks.value = emptyList()
                refreshHistoryThenFlush()
            }
            is RcpEvent.MessageUser -> {
                event.activeTurnTiming?.let { applyTurnTiming(it) }
                event.message.clientMessageId?.let { clientId ->
                    _pendingSends.value.firstOrNull { it.clientId == clientId && it.state != PendingSendState.STEERING }
                        ?.let { updatePending(FlushPendingSendsExcept(it)) }
                }
            }
            is RcpEvent.SteerInserted -> event.clientMessageId?.let { updatePending(ApplySteerInserted(it, event)) }
            is RcpEvent.RunOutput -> if (shouldApplyTurnOutput(_turnOutput.value, event.output, authoritativeReplay = false)) {
                _turnOutput.value = event.output
            }
            is RcpEvent.FileHistoryUpdated -> _turnOutput.value?.let { output ->
                if (output.anchorMessageId == event.anchorMessageId && event.revision >= output.revision) {
                    // The undo state is kept when the event carries none.
                    _turnOutput.value = output.copy(revision = event.revision, undoState = event.undoState ?: output.undoState)
                }
            }
            is RcpEvent.PermissionRequested -> if (_permissions.value.none { it.requestId == event.requestId }) {
                _permissions.value += ChatItem.PermissionRequest(
                    id = "permission:${event.requestId}",
                    requestId = event.requestId,
                    toolName = event.toolName,
                    toolInput = event.toolInput,
                    reason = event.reason,
                    options = event.options,
                )
            }
            is RcpEvent.PermissionResolved -> {
                _permissions.value = _permissions.value.filterNot { it.requestId == event.requestId }
                _submittingPermissions.value -= event.requestId
            }
            is RcpEvent.AskRequested -> if (_asks.value.none { it.askId == event.askId }) _asks.value += event
            is RcpEvent.AskCancelled -> {
                _asks.value = _asks.value.filterNot { it.askId == event.askId }
                _submittingAsks.value -= event.askId
            }
            is RcpEvent.Error -> _errorMessage.value = event.message
            is RcpEvent.FileAvailable -> addLiveFile(event)
            is RcpEvent.ActivityStarted -> upsertSubtask(event.activityId) { existing ->
                (existing ?: SubtaskTask(event.activityId, event.kind, "", "running", "")).copy(
                    kind = event.kind,
                    title = event.label ?: event.taskTitle ?: event.agentName ?: existing?.title ?: event.kind,
                    status = "running",
                    agentName = event.agentName,
                    taskTitle = event.taskTitle,
                    taskId = event.taskId,
                    modelLabel = event.modelLabel,
                    externalAgentType = event.externalAgentType,
                    startedAt = event.startedAt,
                )
            }
            is RcpEvent.ActivityUpdated -> upsertSubtask(event.activityId) { existing ->
                val content = appendActivityContent(existing?.content, event.contentDelta)
                (existing ?: SubtaskTask(event.activityId, event.kind, event.kind, "running", "")).copy(
                    title = event.label ?: event.taskTitle ?: existing?.title ?: event.kind,
                    status = event.status?.let(::subtaskStatus) ?: existing?.status ?: "running",
                    step = subtaskStep(content) ?: existing?.step.orEmpty(),
                    content = content,
                    agentName = event.agentName ?: existing?.agentName,
                    taskTitle = event.taskTitle ?: existing?.taskTitle,
                    taskId = event.taskId ?: existing?.taskId,
                    modelLabel = event.modelLabel ?: existing?.modelLabel,
                    externalAgentType = event.externalAgentType ?: existing?.externalAgentType,
                )
            }
            is RcpEvent.ActivityEnded -> upsertSubtask(event.activityId) { existing ->
                val content = event.content ?: existing?.content
                (existing ?: SubtaskTask(event.activityId, title = event.activityId, status = "completed", step = "")).copy(
                    title = event.label ?: event.taskTitle ?: existing?.title ?: event.activityId,
                    status = subtaskStatus(event.status ?: "completed"),
                    step = subtaskStep(content) ?: existing?.step.orEmpty(),
                    content = content,
                )
            }
            is RcpEvent.WorkflowStarted -> upsertWorkflow(workflowItemFromRun(event.run))
            is RcpEvent.WorkflowUpdated -> upsertWorkflow(workflowItemFromSnapshot(event.snapshot))
            is RcpEvent.WorkflowCompleted -> _workflows.value.firstOrNull { it.workflowRunId == event.workflowRunId }?.let {
                upsertWorkflow(it.copy(status = event.status, completedAt = event.completedAt, errorMessage = event.error?.message))
            }
            else -> Unit
        }
    }

    private fun applyTurnTiming(timing: RcpActiveTurnTiming) {
        _activeTurnClock.value = ActiveTurnClock(timing.anchorMessageId, timing.elapsedMs, SystemClock.elapsedRealtime())
    }

    /**
     * An existing task is replaced in place, so cards keep their order, and a new one is appended.
     */
    private fun upsertSubtask(id: String, update: (SubtaskTask?) -> SubtaskTask) {
        val tasks = _subtasks.value
        val index = tasks.indexOfFirst { it.id == id }
        _subtasks.value = if (index < 0) tasks + update(null) else tasks.toMutableList().also { it[index] = update(tasks[index]) }
    }

    private fun upsertWorkflow(item: ChatItem.WorkflowProgress) {
        val workflows = _workflows.value
        val index = workflows.indexOfFirst { it.workflowRunId == item.workflowRunId }
        _workflows.value = if (index < 0) workflows + item else workflows.toMutableList().also { it[index] = item }
    }

    /**
     * A file is added once per file id. A media type starting with "image/" gives an image item,
     * and anything else a file item named by its file id when it has no name. Both are timestamped
     * on the device.
     */
    private fun addLiveFile(event: RcpEvent.FileAvailable) {
        val route = bound ?: return
        val id = "file:${event.fileId}"
        if (_liveFiles.value.any { it.id == id }) return
        val companion = validCompanionRelation(event.companion)
        val createdAt = nowIso()
        _liveFiles.value += if (event.mediaType.startsWith("image/")) {
            ChatItem.ImageMessage(
                id = id,
                sessionId = route.cacheSessionId,
                fileId = event.fileId,
                mediaType = event.mediaType,
                size = event.size,
                isUser = false,
                companionToolUseId = companion?.toolUseId,
                companionPresentation = companion?.presentation,
                version = event.version,
                displayWidth = event.displayWidth,
                displayHeight = event.displayHeight,
                createdAt = createdAt,
            )
        } else {
            ChatItem.FileMessage(
                id = id,
                sessionId = route.cacheSessionId,
                fileId = event.fileId,
                name = event.name ?: event.fileId,
                mediaType = event.mediaType,
                size = event.size,
                isUser = false,
                companionToolUseId = companion?.toolUseId,
                companionPresentation = companion?.presentation,
                version = event.version,
                createdAt = createdAt,
            )
        }
    }

    // ---- connection and errors ----

    /** Asks the lifecycle to reconnect the computer, or reloads history when only that failed. */
    fun retryConnection() {
        // With a coordinator and a computer id, the whole computer is reconnected and the route
        // goes back to Recovering; otherwise only history is reloaded.
        val route = bound ?: return
        _connectionRetryAvailable.value = false
        _historyErrorMessage.value = null
        _errorMessage.value = null
        val computerId = route.computerId
        val coordinator = lifecycleCoordinator
        if (coordinator != null && !computerId.isNullOrBlank()) {
            _routeAvailability.value = ChatRouteAvailability.Recovering
            coordinator.retryComputer(computerId)
        } else {
            loadHistoryIfNeeded(route.computerId, route.projectId, route.endpointId, route.sessionId, route.cacheSessionId, route.generation, force = true)
        }
    }

    fun clearError() {
        _errorMessage.value = null
    }

    // ---- older history ----

    fun loadOlderHistory(): Long? = startOlderHistory(olderHistoryPager.begin())

    fun retryOlderHistory(): Long? = startOlderHistory(olderHistoryPager.retry())

    fun acknowledgeOlderHistoryViewport(requestId: Long) = olderHistoryPager.acknowledge(requestId)

    /**
     * A null request, as when the pager won't start, returns null. The returned id is what the
     * viewport acknowledges later. A page from an older bind is dropped.
     */
    private fun startOlderHistory(request: OlderHistoryRequest?): Long? {
        request ?: return null
        val route = bound ?: return null
        viewModelScope.launch {
            try {
                val page = connection.loadOlderMessages(
                    route.computerId.orEmpty(),
                    route.projectId.orEmpty(),
                    route.endpointId,
                    route.sessionId,
                    request.beforeMessageId,
                )
                if (currentRoute(route.generation) == null) return@launch
                // The connection has stored the page in Room; the pager settles once Room shows it.
                olderHistoryPager.pageLoaded(request, page.messages.mapTo(hashSetOf()) { it.messageId }, page.beforeMessageId, page.hasMore)
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                olderHistoryPager.failed(request, error.message ?: "加载更早消息失败")
            }
        }
        return request.id
    }

    // ---- file history ----

    fun rewindFileHistory() = startFileHistoryMutation(reapply = false)

    fun reapplyFileHistory() = startFileHistoryMutation(reapply = true)

    /**
     * Only one file-history action runs at a time. The action takes a new generation and the turn
     * output of this moment, and later checks compare against both.
     */
    private fun startFileHistoryMutation(reapply: Boolean) {
        val route = bound ?: return
        val output = _turnOutput.value ?: return
        if (_fileHistoryActionPending.value) return
        fileHistoryActionGeneration += 1
        val generation = fileHistoryActionGeneration
        _fileHistoryActionPending.value = true
        viewModelScope.launch {
            runFileHistoryMutation(
                reapply,
                route.computerId.orEmpty(),
                route.projectId.orEmpty(),
                route.endpointId,
                route.sessionId,
                output,
                generation,
                route.cacheSessionId,
                route.generation,
            )
        }
    }

    /** Whether a finished file-history call still belongs to the newest action on the same route and turn. */
    internal fun isCurrentFileHistoryAction(
        actionGeneration: Long,
        computerId: String,
        projectDir: String,
        endpointId: String,
        protocolSessionId: String,
        cacheSessionId: String,
        lifecycleGeneration: Long,
        sessionOutput: RcpTurnOutput,
    ): Boolean {
        // True only when the bind generation, action generation, route fields and cache session
        // all still match, and the shown turn output has the same run and anchor.
        val route = currentRoute(lifecycleGeneration) ?: return false
        return actionGeneration == fileHistoryActionGeneration &&
            route.computerId.orEmpty() == computerId && route.projectId.orEmpty() == projectDir &&
            route.endpointId == endpointId && route.sessionId == protocolSessionId &&
            route.cacheSessionId == cacheSessionId &&
            isCurrentFileHistoryMutationTarget(_turnOutput.value, sessionOutput)
    }

    /** The diff of one file of a turn, for the review dialog. */
    suspend fun loadFileHistoryDiff(anchorMessageId: String, path: String): String {
        // Throws when no route is bound; a diff without content comes back as an empty string.
        val route = bound ?: error("会话未绑定")
        return connection.fileHistoryDiff(
            route.computerId.orEmpty(),
            route.projectId.orEmpty(),
            route.endpointId,
            route.sessionId,
            anchorMessageId,
            path,
        ).content.orEmpty()
    }

    // ---- settings ----

    fun openSettings() {
        val route = bound ?: return
        // Opening the settings shows the loading state and asks the host to refresh its model
        // list.
        _settings.value = _settings.value.copy(visible = true, loading = true)
        viewModelScope.launch { loadSettings(route, refresh = true) }
    }

    fun closeSettings() {
        _settings.value = _settings.value.copy(visible = false)
    }

    internal fun refreshBoundSettings(
        boundComputerId: String?,
        boundProjectId: String?,
        boundEndpointId: String,
        boundSessionId: String?,
        boundCacheSessionId: String?,
        boundScopeGeneration: Long,
    ) {
        // Runs once per bind generation and uses the cached model list in place of a refresh.
        val route = currentRoute(boundScopeGeneration) ?: return
        if (settingsRefreshedGeneration == route.generation) return
        settingsRefreshedGeneration = route.generation
        viewModelScope.launch { loadSettings(route, refresh = false) }
    }

    /**
     * Loads the session settings and the model list, refreshed or cached. Results, errors and the
     * end of loading are applied only while the bind is current.
     */
    private suspend fun loadSettings(route: BoundChatRoute, refresh: Boolean) {
        try {
            val computerId = route.computerId.orEmpty()
            val projectId = route.projectId.orEmpty()
            val settings = connection.sessionSettings(computerId, projectId, route.endpointId, route.sessionId)
            val models = if (refresh) {
                connection.refreshModelList(computerId, projectId, route.endpointId, route.sessionId)
            } else {
                connection.modelList(computerId, projectId, route.endpointId, route.sessionId)
            }
            if (currentRoute(route.generation) != null) applySettings(settings, models)
        } catch (error: Throwable) {
            if (error is CancellationException) throw error
            if (currentRoute(route.generation) != null) _errorMessage.value = "加载设置失败: ${error.message}"
        } finally {
            if (currentRoute(route.generation) != null) _settings.value = _settings.value.copy(loading = false)
        }
    }

    /** Takes the host's settings; the model list is kept when none is given. */
    internal fun applySettings(settings: SessionSettingsResult, models: ModelListResult?) {
        // The host's values replace the local ones; the provider list is kept when no model list
        // is given.
        _settings.value = _settings.value.copy(
            currentModeId = settings.currentModeId,
            toolApprovalMode = settings.toolApprovalMode,
            selectedProviderId = settings.selectedProviderId,
            selectedModelId = settings.selectedModelId,
            reasoningEffort = settings.reasoningEffort,
            serviceTier = settings.serviceTier,
            providers = models?.providers ?: _settings.value.providers,
        )
        val route = bound ?: return
        resolveMissingReasoningSelection(
            route.computerId,
            route.projectId,
            route.endpointId,
            route.sessionId,
            route.cacheSessionId,
            route.generation,
            settings.selectedProviderId,
            settings.selectedModelId,
            settings.reasoningEffort,
        )
    }

    /** A model with reasoning choices but no effort set shows the effort the host will use. */
    internal fun resolveMissingReasoningSelection(
        computerId: String?,
        projectId: String?,
        endpointId: String,
        sessionId: String,
        cacheSessionId: String,
        scopeGeneration: Long,
        providerId: String?,
        modelId: String?,
        reasoningEffort: String?,
    ) {
        // Nothing is resolved when the bind has changed, an effort is already set, or no model is
        // selected. A null provider id searches every provider. The resolved effort only fills the
        // local display and is not sent to the host.
        if (currentRoute(scopeGeneration) == null || reasoningEffort != null || modelId == null) return
        val model = _settings.value.providers
            .filter { providerId == null || it.id == providerId }
            .firstNotNullOfOrNull { provider -> provider.models.firstOrNull { it.id == modelId } }
            ?: return
        val resolved = remoteResolvedReasoningSelection(model.reasoning, null) ?: return
        _settings.value = _settings.value.copy(reasoningEffort = resolved)
    }

    private fun saveBoundSetting(savingKey: String, block: suspend (String, String, String, String) -> Unit) {
        val route = bound ?: return
        // savingKey names the setting being saved; the save itself runs in saveSetting.
        _settings.value = _settings.value.copy(savingKey = savingKey)
        viewModelScope.launch {
            saveSetting(route.computerId.orEmpty(), route.projectId.orEmpty(), route.endpointId, route.sessionId, block)
        }
    }

    /**
     * The goal objective held locally is sent with every mode change.
     */
    fun setMode(mode: String) = saveBoundSetting("mode:$mode") { computerId, projectId, endpointId, sessionId ->
        connection.setSessionMode(computerId, projectId, endpointId, sessionId, mode, _settings.value.goalObjective)
    }

    /** Kept for the next switch into goal mode, which sends it. */
    fun setGoalObjective(objective: String) {
        _settings.value = _settings.value.copy(goalObjective = objective)
    }

    fun setToolPermission(mode: String) = saveBoundSetting("permission:$mode") { computerId, projectId, endpointId, sessionId ->
        connection.setToolPermission(computerId, projectId, endpointId, sessionId, mode)
    }

    fun setModel(providerId: String, modelId: String) =
        saveBoundSetting("model:$providerId/$modelId") { computerId, projectId, endpointId, sessionId ->
            connection.setSessionModel(computerId, projectId, endpointId, sessionId, providerId, modelId)
        }

    fun setReasoningEffort(modelId: String, effort: String) =
        saveBoundSetting("reasoning:$modelId/$effort") { computerId, projectId, endpointId, sessionId ->
            connection.setReasoningEffort(computerId, projectId, endpointId, sessionId, modelId, effort)
        }

    /** A null tier is the model's default tier, sent as "default". */
    fun setServiceTier(modelId: String, serviceTier: String?) {
        // A null tier is sent, and named in the saving key, as "default".
        val tier = serviceTier ?: "default"
        saveBoundSetting("serviceTier:$modelId/$tier") { computerId, projectId, endpointId, sessionId ->
            connection.setServiceTier(computerId, projectId, endpointId, sessionId, modelId, tier)
        }
    }
}
