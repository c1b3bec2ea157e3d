package com.zallaro.remote.data

import com.zallaro.remote.data.db.MessageEntity
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.RcpEvent
import java.time.Instant
import java.time.format.DateTimeFormatter

fun mergeOpenThinkingParts(
    messageParts: List<MessagePart>,
    openThinkingParts: List<MessagePart>,
    position: ThinkingMergePosition,
): List<MessagePart> {
    // Blank thinking and text already present in messageParts are dropped, so merging the same
    // open parts twice adds nothing new.
    val thinkingParts = openThinkingParts
        .filterIsInstance<MessagePart.Thinking>()
        .filterNot { it.thinking.isBlank() }
        .filterNot { thinking ->
            messageParts.any { part -> part is MessagePart.Thinking && part.thinking == thinking.thinking }
        }
    if (thinkingParts.isEmpty()) return messageParts
    return when (position) {
        ThinkingMergePosition.AFTER_EXISTING_PARTS -> messageParts + thinkingParts
        ThinkingMergePosition.BEFORE_FIRST_TEXT -> {
            // With no Text part, indexOfFirst gives -1, which becomes 0, so the thinking parts go
            // before everything else.
            val firstText = messageParts.indexOfFirst { it is MessagePart.Text }.coerceAtLeast(0)
            messageParts.take(firstText) + thinkingParts + messageParts.drop(firstText)
        }
    }
}

fun mergeHistoryRowsWithLocalToolRows(
    snapshotRows: List<MessageEntity>,
    localRows: Collection<MessageEntity>,
): List<MessageEntity> {
    if (localRows.isEmpty()) return snapshotRows
    val snapshotIds = snapshotRows.mapTo(mutableSetOf()) { it.messageId }
    val snapshotToolCallIds = snapshotRows
        .flatMapTo(mutableSetOf()) { row -> row.toolCallIds() }
    val snapshotThinkingTexts = snapshotRows.flatMapTo(mutableSetOf()) { it.thinkingTexts() }
    val coveredLiveThinkingRowIds = localRows.coveredLiveThinkingRowIds(
        snapshotThinkingTexts = snapshotThinkingTexts,
    )
    val missingLocalRows = localRows.filter { row ->
        if (row.messageId in snapshotIds) return@filter false
        when {
            // A live tool row survives only while at least one of its tool call ids is absent from
            // the snapshot.
            row.isLiveToolRow() && row.hasToolParts() -> !row.toolCallIds()
                .all { toolCallId -> toolCallId in snapshotToolCallIds }
            // A thinking row whose text the snapshot already holds, either in pieces or whole, is
            // left out.
            row.isLiveThinkingRow() && row.messageId !in coveredLiveThinkingRowIds -> !row.thinkingTexts()
                .all { thinkingText -> thinkingText in snapshotThinkingTexts }
            else -> false
        }
    }
    if (missingLocalRows.isEmpty()) return snapshotRows
    // messageId breaks ties between equal orderKeys, so merged rows keep a stable order.
    return (snapshotRows + missingLocalRows).sortedWith(
        compareBy<MessageEntity> { it.orderKey }
            .thenBy { it.messageId },
    )
}

private fun MessageEntity.hasToolParts(): Boolean =
    parts().any { part ->
        part is MessagePart.ToolUse || part is MessagePart.ToolResult
    }

private fun MessageEntity.isLiveToolRow(): Boolean =
    remoteMessageProtocolId(messageId).startsWith("live-tool-")

private fun MessageEntity.toolCallIds(): Set<String> =
    parts().mapNotNullTo(mutableSetOf()) { part ->
        when (part) {
            is MessagePart.ToolUse -> part.id
            is MessagePart.ToolResult -> part.toolUseId
            else -> null
        }
    }

private fun MessageEntity.isLiveThinkingRow(): Boolean =
    messageId.startsWith("live-thinking-") && thinkingTexts().isNotEmpty()

private fun MessageEntity.thinkingTexts(): Set<String> =
    parts().mapNotNullTo(mutableSetOf()) { part ->
        (part as? MessagePart.Thinking)?.thinking?.takeIf { it.isNotBlank() }
    }

// Ids of consecutive live thinking rows whose joined text equals a snapshot thinking text.
private fun Collection<MessageEntity>.coveredLiveThinkingRowIds(
    snapshotThinkingTexts: Set<String>,
): Set<String> {
    if (snapshotThinkingTexts.isEmpty()) return emptySet()
    val localThinkingRows = filter { it.isLiveThinkingRow() }
        .sortedWith(compareBy<MessageEntity> { it.orderKey }.thenBy { it.messageId })
    if (localThinkingRows.isEmpty()) return emptySet()
    val covered = mutableSetOf<String>()
    // Each start row grows a run of consecutive rows while some snapshot text still begins with
    // the joined prefix. For example, rows "ab" and "cd" against snapshot "abcd" mark both rows
    // covered, and a run stops at its first exact match.
    for (startIndex in localThinkingRows.indices) {
        var prefix = ""
        for (index in startIndex until localThinkingRows.size) {
            prefix += localThinkingRows[index].thinkingText()
            // No snapshot can match any longer run from this start, so stop extending it.
            if (snapshotThinkingTexts.none { snapshot -> snapshot.startsWith(prefix) }) break
            if (prefix in snapshotThinkingTexts) {
                covered.addAll(localThinkingRows.slice(startIndex..index).map { it.messageId })
                break
            }
        }
    }
    return covered
}

private fun MessageEntity.thinkingText(): String =
    parts().filterIsInstance<MessagePart.Thinking>().joinToString(separator = "") { it.thinking }

fun isExecutionInFlight(status: String?): Boolean =
    status == "running" ||
        status == "waiting_permission" ||
        status == "waiting_user" ||
        status == "stopping"

/**
 * With no current version nothing is stale. A missing incoming version counts as stale, and an
 * equal version does not.
 */
fun projectionIsStale(currentVersion: Long?, incomingVersion: Long?): Boolean =
    currentVersion != null && (incomingVersion == null || incomingVersion < currentVersion)

/**
 * Projection, settings and connection events carry no session id.
 */
internal fun RcpEvent.sessionId(): String? = when (val event = this) {
    is RcpEvent.MessageUser -> event.sessionId
    is RcpEvent.SteerInserted -> event.sessionId
    is RcpEvent.TextDelta -> event.sessionId
    is RcpEvent.ThinkingDelta -> event.sessionId
    is RcpEvent.ToolStarted -> event.sessionId
    is RcpEvent.ToolCompleted -> event.sessionId
    is RcpEvent.ToolFailed -> event.sessionId
    is RcpEvent.PermissionRequested -> event.sessionId
    is RcpEvent.PermissionResolved -> event.sessionId
    is RcpEvent.RunStarted -> event.sessionId
    is RcpEvent.RunEnded -> event.sessionId
    is RcpEvent.RunOutput -> event.sessionId
    is RcpEvent.FileHistoryUpdated -> event.sessionId
    is RcpEvent.AskRequested -> event.sessionId
    is RcpEvent.AskCancelled -> event.sessionId
    is RcpEvent.Error -> event.sessionId
    is RcpEvent.SessionUpdated -> event.sessionId
    is RcpEvent.SessionProjectionSnapshot -> null
    is RcpEvent.SessionProjectionUpdated -> null
    is RcpEvent.SessionActive -> null
    is RcpEvent.ProviderSettingsUpdated -> null
    is RcpEvent.Connected,
    is RcpEvent.Disconnected,
    is RcpEvent.HostClosing -> null
    is RcpEvent.FileAvailable -> event.sessionId
    is RcpEvent.ActivityStarted -> event.sessionId
    is RcpEvent.ActivityUpdated -> event.sessionId
    is RcpEvent.ActivityEnded -> event.sessionId
    is RcpEvent.WorkflowStarted -> event.sessionId
    is RcpEvent.WorkflowUpdated -> event.sessionId
    is RcpEvent.WorkflowCompleted -> event.sessionId
    is RcpEvent.Compaction -> event.sessionId
}

internal fun isoNow(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
/**
 * Timestamps in the same second share one key. A value Instant.parse rejects is used as its own
 * key.
 */
internal fun liveTouchBucket(updatedAt: String): String =
    runCatching { Instant.parse(updatedAt).epochSecond.toString() }.getOrDefault(updatedAt)

internal fun preserveLocalActivityIfNewer(
    incoming: SessionEntity,
    existing: SessionEntity?,
): SessionEntity {
    // A placeholder holds no real activity worth keeping.
    if (existing == null || existing.isPlaceholder) return incoming
    val existingActivity = existing.activityAt ?: existing.updatedAt
    val incomingActivity = incoming.activityAt ?: incoming.updatedAt
    // On equal instants the incoming row wins.
    if (!parseActivityInstant(existingActivity).isAfter(parseActivityInstant(incomingActivity))) {
        return incoming
    }
    return incoming.copy(
        activityAt = existingActivity,
        updatedAt = existingActivity,
        lastPreview = existing.lastPreview ?: incoming.lastPreview,
    )
}

/**
 * A purely numeric value is read as epoch milliseconds. Anything else must be ISO-8601, or
 * Instant.parse throws.
 */
internal fun parseActivityInstant(value: String): Instant =
    value.toLongOrNull()?.let(Instant::ofEpochMilli) ?: Instant.parse(value)
