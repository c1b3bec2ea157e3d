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

fun fileHistoryMutationFailureMessage(result: RcpFileHistoryMutationResult): String? {
    if (result.filesFailedCount == 0) return null
    val listedCount = result.filesFailed.size
    val omittedCount = (result.filesFailedCount - listedCount).coerceAtLeast(0)
    val sampledPaths = result.filesFailed.joinToString(separator = "", transform = RcpFileHistoryMutationFile::path)
    val status = if (result.filesRestoredCount > 0) {
        "${result.filesRestoredCount}${result.filesFailedCount} 个文件未处理。"
    } else {
        "未恢复文件，${result.filesFailedCount} 个文件失败。"
    }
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
    val suffix =
        when {
            sampledPaths.isEmpty() -> ""
            omittedCount > 0 -> "$sampledPaths$omittedCount"
            else -> "$sampledPaths"
        }
    return "$status$structuralReminder$suffix"
}

internal fun nowIso(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())

public fun initialChatLoadingHistory(connectionState: ConnectionState): Boolean =
    connectionState is ConnectionState.Connected

public fun editableQueuedSend(
    sends: List<PendingSend>,
    clientId: String,
    editActive: Boolean,
): PendingSend? = sends
    .takeUnless { editActive }
    ?.firstOrNull { it.clientId == clientId && it.state == PendingSendState.QUEUED }

private fun PendingSendState.toSendState(): SendState = when (this) {
    PendingSendState.QUEUED -> SendState.QUEUED
    PendingSendState.STEERING, PendingSendState.SENDING -> SendState.SENDING
    PendingSendState.SENT -> SendState.SENT
    PendingSendState.FAILED -> SendState.FAILED
}

internal fun isExecutionInFlight(status: String?): Boolean = when (status) {
    "waiting_permission", "running", "stopping", "waiting_user" -> true
    else -> false
}

public fun shouldApplyTurnOutput(
    current: RcpTurnOutput?,
    incoming: RcpTurnOutput,
    authoritativeReplay: Boolean,
): Boolean = authoritativeReplay ||
    current == null ||
    incoming.revision >= current.revision

public fun isCurrentFileHistoryMutationTarget(
    current: RcpTurnOutput?,
    captured: RcpTurnOutput,
): Boolean = current != null &&
    current.runId == captured.runId &&
    current.anchorMessageId == captured.anchorMessageId

public fun shouldApplyFileHistoryMutationResult(
    current: RcpTurnOutput?,
    captured: RcpTurnOutput,
    undoState: RcpFileUndoState,
): Boolean = isCurrentFileHistoryMutationTarget(current, captured) &&
    undoState.anchorMessageId == captured.anchorMessageId &&
    undoState.revision >= checkNotNull(current).revision

public fun renderablePendingSends(
    pending: List<PendingSend>,
    room: List<ChatItem>,
): List<AnchoredChatItem> {
    val send = pending.firstOrNull {
        it.state != PendingSendState.QUEUED && it.state != PendingSendState.STEERING
    } ?: return emptyList()
    return listOf(
        AnchoredChatItem(
            item = ChatItem.TextMessage(send.clientId, true, send.text, send.createdAt, sendState = send.state.toSendState()),
            anchorItemId = send.anchorItemId,
        ),
    )
}

public fun mergeAnchoredChatItems(
    room: List<ChatItem>,
    anchoredItems: List<AnchoredChatItem>,
): List<ChatItem> {
    if (anchoredItems.isEmpty()) return room
    if (room.isEmpty()) return anchoredItems.map { it.item }
    val origins = room.map { it.id }.toSet()
    val groupedItems = buildMap<String?, MutableList<AnchoredChatItem>> {
        anchoredItems.forEach { item ->
            getOrPut(item.anchorItemId) { mutableListOf() }.add(item)
        }
    }
    return buildList {
        groupedItems[null]?.forEach { item -> add(item.item) }
        room.forEach { roomItem ->
            add(roomItem)
            groupedItems[roomItem.id]?.forEach { item -> add(item.item) }
        }
        anchoredItems
            .filter { it.appendWhenAnchorMissing && it.anchorItemId != null && it.anchorItemId !in origins }
            .forEach { item -> add(item.item) }
    }
}

public fun reconcilePendingWithRoom(
    pending: List<PendingSend>,
    room: List<ChatItem>,
): List<PendingSend> = pending.filterNot { send ->
    send.state != PendingSendState.QUEUED &&
        send.state != PendingSendState.STEERING &&
        send.state != PendingSendState.SENDING &&
        room.hasUserEchoAfterAnchor(send)
}

public fun reconcilePendingWithSnapshots(
    pending: List<PendingSend>,
    snapshots: List<MessageSnapshot>,
): List<PendingSend> {
    val authoritativeIds = snapshots
        .asSequence()
        .flatMap { snapshot ->
            sequenceOf(
                snapshot.messageId.protocolId(RemoteIdNamespace.REMOTE_MESSAGE),
                snapshot.metadata?.protocolId(RemoteIdNamespace.CLIENT_MESSAGE),
                snapshot.metadata?.protocolId(RemoteIdNamespace.CLIENT_ANCHOR),
            )
        }
        .filterNotNull()
        .toSet()
    return pending.filter { it.clientId !in authoritativeIds }
}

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

private const val ACTIVITY_CONTENT_MAX_CHARS = 1_200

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

internal fun subtaskStatus(status: String?): String = when (status?.lowercase()) {
    "success", "completed", "complete", "done" -> "completed"
    "failed", "failure", "error" -> "failed"
    "queued", "pending", "waiting" -> "waiting"
    "canceled", "cancelled" -> "cancelled"
    else -> "running"
}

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

internal fun workflowItemFromRun(run: RcpWorkflowRunRecord): ChatItem.WorkflowProgress = ChatItem.WorkflowProgress(
    id = "workflow:${run.workflowRunId}",
    workflowRunId = run.workflowRunId,
    workflowName = run.workflowName,
    status = run.status,
    currentPhase = null,
    completedPhases = null,
    totalPhases = run.outline?.phases?.size?.takeIf { it > 0 },
    agents = emptyList(),
    completedAt = run.completedAt,
    error = run.error?.message,
    startedAt = run.startedAt,
    updatedAt = run.updatedAt,
)

internal fun workflowItemFromSnapshot(snapshot: RcpWorkflowProgressSnapshot): ChatItem.WorkflowProgress {
    val phaseProgress = snapshot.workflowPhaseProgress()
    return ChatItem.WorkflowProgress(
        id = "workflow:${snapshot.run.workflowRunId}",
        workflowRunId = snapshot.run.workflowRunId,
        workflowName = snapshot.run.workflowName,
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
        error = snapshot.run.error?.message,
        startedAt = snapshot.run.startedAt,
        updatedAt = snapshot.run.updatedAt,
    )
}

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

private val workflowTerminalStatuses = setOf("completed", "failed", "cancelled")

private fun String.asNotificationText(): Boolean = trimStart().startsWith("<notification>")

private val NOTIF_TAG = Regex("", RegexOption.DOT_MATCHES_ALL)

/** Parses a `<notification>` block into (summary, state). */
private fun parseNotification(text: String): Pair<String, NotifState> {
    val inner = text.substringAfter("<notification>").substringBeforeLast("</notification>")
    val fields =
        buildMap {
            NOTIF_TAG.findAll(inner).forEach { match ->
                put(match.groupValues[1], match.groupValues[2].trim())
            }
        }
    val statusRaw = (fields["status"] ?: "").lowercase()
    val sub = fields["summary"] ?: fields["task-title"] ?: fields["agent-name"]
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
    val statusLabel =
        when {
            state == NotifState.OK -> ""
            state == NotifState.FAILED -> ""
            statusRaw.contains("cancel") -> ""
            else -> statusRaw.ifEmpty { "" }
        }
    val summary = if (sub.isNullOrBlank()) "$sourceLabel$statusLabel" else "$sourceLabel$statusLabel$sub"
    return summary to state
}

private val RUN_TERMINAL_ERRMSG = Regex("""error\.message:\s*(.+)""")
private val RUN_TERMINAL_REASON = Regex("""reason:\s*(.+)""")

/** Whether a user text part is a run-terminal notice rather than user-authored text. */
private fun isRunTerminalText(trimmed: String): Boolean = trimmed.startsWith("Previous run ended before completion.") ||
    trimmed.startsWith("User interrupted the run.")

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
    val entityParts = map { it.parts() }
    val allResults =
        entityParts.flatMapIndexed { entityIndex, parts ->
            val entity = this[entityIndex]
            val protocolId = remoteMessageProtocolId(entity.messageId)
            parts
                .filterIsInstance<MessagePart.ToolResult>()
                .map { part -> IndexedToolResult(part, protocolId) }
        }
    val resultById = allResults.associateBy { it.result.toolUseId }
    val toolUseIds = entityParts.flatten().filterIsInstance<MessagePart.ToolUse>().map { it.id }.toSet()
    return attachToolCompanions(
        zip(entityParts)
            .flatMap { (entity, parts) -> entity.toChatItems(parts, resultById, toolUseIds) },
    )
}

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
    val producerIds = items.filterIsInstance<ChatItem.ToolStatus>().map(ChatItem.ToolStatus::callId).toSet()
    if (producerIds.isEmpty()) return items
    val companions = items.filter { item -> item.companionToolUseId()?.let(producerIds::contains) == true }
    if (companions.isEmpty()) return items
    val companionsByProducer = companions.groupBy { requireNotNull(it.companionToolUseId()) }
    val companionIds = companions.map { it.id }.toSet()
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

private fun ChatItem.companionToolUseId(): String? = when (this) {
    is ChatItem.ImageMessage -> companionToolUseId
    is ChatItem.FileMessage -> companionToolUseId
    else -> null
}

private fun MessageEntity.toChatItems(
    parts: List<MessagePart>,
    resultsByUseId: Map<String, IndexedToolResult>,
    toolUseIds: Set<String>,
): List<ChatItem> {
    val isUser = role == "user"
    val sourceProtocolId = remoteMessageProtocolId(messageId)
    val metadata = metadata()
    val transcriptEnvelope = metadata.readTranscriptEnvelope()
    val transcriptMetadata = metadata.readTranscriptMetadata()
    if (transcriptEnvelope?.visibility == "hidden" || transcriptMetadata?.isInternalTranscript() == true) {
        // Hidden and runtime-internal records do not render as history.
        return emptyList()
    }
    val context =
        if (isUser) {
            metadata.readContextReferencesMetadata()
        } else {
            ContextReferencesResult.Absent
        }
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
        when (context) {
            is ContextReferencesResult.Invalid ->
                items +=
                    ChatItem.ErrorMessage(
                        id = "$messageId#context-error",
                        content = "上下文引用无法显示：${context.reason}",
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
    var statusProjected = false
    parts.forEachIndexed { index, part ->
        when (part) {
            is MessagePart.Text -> {
                if (part.text.isNotBlank() && context is ContextReferencesResult.Absent) {
                    // Structured transcript envelopes decide first; the text checks below apply otherwise.
                    val trimmed = part.text.trimStart()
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
                        val (summary, state) = parseNotification(part.text)
                        items += ChatItem.Notification(
                            "$messageId#$index", summary, state, createdAt, sourceProtocolId,
                        )
                    } else if (isUser && isRunTerminalText(trimmed)) {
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
                val indexedResult = resultsByUseId[part.id]
                val result = indexedResult?.result
                val status = when {
                    result == null -> ToolStatusType.STARTED
                    result.isError == true -> ToolStatusType.FAILED
                    else -> ToolStatusType.COMPLETED
                }
                val projection = result?.display.validOrNull() ?: part.display.validOrNull()
                items +=
                    ChatItem.ToolStatus(
                        id = "$messageId#$index",
                        callId = part.id,
                        toolName = projection?.label ?: toolDisplayName(part.name, part.input),
                        category = projection?.category?.toDisplayCategory() ?: toolCategory(part.name),
                        status = status,
                        primary = projection?.primary?.takeIf(String::isNotBlank) ?: toolPrimaryParameter(part.name, part.input, status, result),
                        detailLines = projection?.detailLines() ?: toolDetailLines(part.name, part.input, result),
                        detailSections = projection.detailSectionsWithTodoFallback(part.name, part.input, result),
                        createdAt = createdAt,
                        updatedAt = updatedAt,
                        workStartedAt = workStartedAt,
                        sourceProtocolMessageId = sourceProtocolId,
                        resultProtocolMessageIds = setOfNotNull(indexedResult?.sourceProtocolMessageId),
                    )
            }
            is MessagePart.ToolResult -> {
                if (part.toolUseId in toolUseIds) {
                    return@forEachIndexed
                }
                val projection = part.display.validOrNull()
                items +=
                    ChatItem.ToolStatus(
                        id = "$messageId#$index",
                        callId = part.toolUseId,
                        toolName = projection?.label ?: "tool",
                        category = projection?.category?.toDisplayCategory() ?: ToolCategory.UNKNOWN,
                        status = if (part.isError == true) ToolStatusType.FAILED else ToolStatusType.COMPLETED,
                        primary = projection?.primary?.takeIf(String::isNotBlank),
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
    return if (context is ContextReferencesResult.Valid) {
        items.partition { it is ChatItem.ImageMessage || it is ChatItem.FileMessage }.toList().flatten()
    } else {
        items
    }
}

private fun JsonElement?.readTranscriptEnvelope(): TranscriptEnvelope? {
    val transcript = this as? JsonObject ?: return null
    val payload = transcript["_dimTranscript"] as? JsonObject ?: return null
    return TranscriptEnvelope(visibility = payload.stringField("visibility"))
}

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
    if (referencesArray.isEmpty()) return ContextReferencesResult.Invalid("references must not be empty")
    val references =
        referencesArray.mapIndexed { index, raw ->
            val number = index + 1
            val item =
                raw as? JsonObject
                    ?: return ContextReferencesResult.Invalid("reference $number must be an object")
            val source =
                item.stringField("source")?.takeIf { it in CONTEXT_REFERENCE_SOURCES }
                    ?: return ContextReferencesResult.Invalid("reference $number has an unknown source")
            val text =
                item.stringField("text")?.takeIf(String::isNotBlank)
                    ?: return ContextReferencesResult.Invalid("reference $number requires text")
            val selectedValue = item["selectedText"]
            val selectedText =
                when {
                    selectedValue == null -> null
                    selectedValue is JsonPrimitive && selectedValue.isString -> selectedValue.content
                    else -> return ContextReferencesResult.Invalid("reference $number selectedText must be a string")
                }
            val commentValue = item["comment"]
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

private fun parseMarkBlocks(content: String): ParsedUserText {
    val marks = mutableListOf<ParsedMark>()
    val body =
        MARK_BLOCK_PATTERN.replace(content) { match ->
            val number = match.groupValues[1].toIntOrNull() ?: return@replace match.value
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
    return ParsedUserText(marks, body.trim())
}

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
    if (!isUser) return listOf(ChatItem.TextMessage("$messageId#$partIndex", false, text, createdAt, updatedAt, sourceProtocolMessageId = sourceProtocolId))
    val parsed = parseMarkBlocks(text)
    return buildList {
        parsed.marks.forEachIndexed { markIndex, mark ->
            add(ChatItem.Mark("$messageId#$partIndex-mark-$markIndex", mark.number, mark.locator, mark.selector, mark.url, mark.textLabel, mark.notes, createdAt, sourceProtocolId))
        }
        if (parsed.text.isNotBlank()) add(ChatItem.TextMessage("$messageId#$partIndex", true, parsed.text, createdAt, updatedAt, sourceProtocolMessageId = sourceProtocolId))
    }
}

private fun String.isSystemReminderText(): Boolean {
    val text = trim()
    return text.startsWith("<system-reminder>") && text.endsWith("</system-reminder>")
}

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

private fun TranscriptMetadata.isStandaloneStatus(): Boolean = visibility == "visible" && (
    kind == "background_task_notification" ||
        kind == "run_terminal" ||
        kind == "steer_bundle" ||
        kind == "user_interrupt"
)

private fun TranscriptMetadata.isInternalTranscript(): Boolean {
    if (visibility == "summary") return true
    return kind in INTERNAL_TRANSCRIPT_KINDS
}

private fun TranscriptMetadata.suppressesTextOutput(): Boolean = visibility == "summary" ||
    owner == "runtime" ||
    owner == "system" ||
    kind == "subagent_result" ||
    kind == "runtime_continuation" ||
    kind == "runtime_forced_summary"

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
            content = summarizeRunTerminal(transcript, fullText),
            createdAt = createdAt,
            sourceProtocolMessageId = sourceProtocolId,
        )
    }
    val (content, state) = summarizeSystemNotice(transcript, fullText)
    return ChatItem.Notification(id, content, state, createdAt, sourceProtocolId)
}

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

private fun JsonObject.stringField(name: String): String? = (this[name] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

private fun JsonObject.primitiveText(name: String): String? = (this[name] as? JsonPrimitive)?.content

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

private fun parseIsoInstant(value: String?): Instant? = value
    ?.takeIf(String::isNotBlank)
    ?.let { runCatching { Instant.parse(it) }.getOrNull() }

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

private fun skillDetailLines(resultObject: JsonObject?): List<String> {
    val description = resultObject.firstString(listOf("description")) ?: return emptyList()
    return listOf(description)
}

private fun MessagePart.ToolResult.plainText(): String? = content.plainText()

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

private fun omittedTodoLines(omitted: Int): List<String> = if (omitted > 0) {
    listOf("... omitted $omitted items")
} else {
    emptyList()
}

private fun JsonElement?.toAgentToolName(): String = when (this.jsonObject()?.firstString(listOf("action"))?.lowercase()) {
    "cancel" -> "取消智能体任务"
    "create" -> ""
    "query_provider_model" -> "查询可用模型"
    "list" -> "查询智能体状态"
    else -> ""
}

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

private fun String.hostFromUrl(): String? = runCatching { URI.create(this).host.takeIf { !it.isNullOrBlank() } }.getOrNull()

private fun String.normalizedToolName(): String = trim().lowercase().split(Regex("")).lastOrNull { it.isNotBlank() }
    ?: trim().lowercase()

private fun resultStructuredObject(result: MessagePart.ToolResult?): JsonObject? {
    result ?: return null
    result.structuredContent.jsonObject()?.let { return it }
    val content = result.content.jsonObject() ?: return null
    return content["structuredContent"] as? JsonObject ?: content
}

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

private fun JsonObject?.firstString(keys: List<String>): String? {
    if (this == null) return null
    for (key in keys) {
        val value = (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()
        if (!value.isNullOrEmpty()) return value
    }
    return null
}

private fun JsonObject?.firstNumber(keys: List<String>): Double? {
    if (this == null) return null
    for (key in keys) {
        val value = (this[key] as? JsonPrimitive)?.content?.toDoubleOrNull()
        if (value != null) return value
    }
    return null
}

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

private fun JsonObject?.commandText(): String? = firstString(COMMAND_KEYS)
    ?: firstArray(COMMAND_ARGV_KEYS)
        ?.mapNotNull { element -> (element as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotBlank) }
        ?.takeIf(List<String>::isNotEmpty)
        ?.joinToString(" ")

private fun String.basenameFromPath(): String = trim().replace('\\', '/').trimEnd(*charArrayOf()).split(*charArrayOf()).filter(String::isNotBlank).lastOrNull() ?: trim()

private const val SEARCH_DETAIL_MAX_LINES = 6

private fun JsonObject?.firstArray(keys: List<String>): JsonArray? {
    if (this == null) return null
    for (key in keys) {
        val value = this[key]
        if (value is JsonArray && value.isNotEmpty()) return value
    }
    return null
}

private fun JsonElement?.readToolTarget(): String? = when (this) {
    is JsonArray ->
        firstNotNullOfOrNull { item -> item.readToolTarget() }
    else -> {
        val input = this.jsonObject() ?: return null
        input.firstString(TOOL_TARGET_KEYS)
            ?: TOOL_TARGET_NESTED_KEYS.firstNotNullOfOrNull { key -> input[key].readToolTarget() }
    }
}

private fun JsonElement.jsonLine(): String {
    val text =
        when (this) {
            is JsonPrimitive -> content
            is JsonObject -> firstString(listOf("path", "filePath", "file", "title", "name", "text", "content")) ?: toString()
            else -> toString()
        }
    return text.previewText()
}

private fun Double.formatWorkDuration(): String {
    val seconds = (coerceAtLeast(0.0) / 1000.0).toLong()
    if (seconds < 60L) return "$seconds"
    val minutes = seconds / 60
    val remainder = seconds % 60
    return if (remainder > 0L) "$minutes$remainder" else "$minutes"
}

private fun String.previewText(): String {
    val compact = replace(Regex(""), " ").trim()
    if (compact.length <= TOOL_DETAIL_PREVIEW_CHARS) return compact
    return compact.take(TOOL_DETAIL_PREVIEW_CHARS).trimEnd() + "..."
}

private fun parseTodos(input: JsonElement): List<TodoUi> {
    val todoArray = (input as? JsonObject)?.get("todos") as? JsonArray ?: return emptyList()
    return parseTodos(todoArray)
}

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

@JvmField
internal val POST_RUN_REPLAY_BACKOFF_MS = longArrayOf(250L, 1_000L, 2_000L)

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
private val INTERNAL_TRANSCRIPT_KINDS =
    setOf("subagent_result", "runtime_steer", "runtime_continuation", "runtime_forced_summary", "tool_context")
private val CONTEXT_REFERENCE_SOURCES = setOf("file", "document", "spreadsheet", "conversation", "browser")
private val MARK_BLOCK_PATTERN = Regex("")
private val MARK_HEADER_PATTERN = Regex("")
private val SEARCH_TOOL_NAMES = setOf("grep", "", "glob", "find", "list_files", "")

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
