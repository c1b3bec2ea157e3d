/*
 * Merges one window of remote message snapshots into a session's local message rows. Stored rows
 * from the window start, plus live thinking and live tool rows, are read once. Their open thinking
 * parts are merged into messages with the same id, the result is combined with local tool rows and
 * everything is written in one DAO call. Per-session memory state is then reset and rebuilt from
 * the merged rows.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.db.MessageEntity
import com.zallaro.remote.rcp.MessageSnapshot

internal suspend fun SessionRepository.applyHistory(
    localSessionId: String,
    messages: List<MessageSnapshot>,
    mode: HistoryApplyMode,
    hasMore: Boolean,
) {
    ensureSessionRow(localSessionId)
    // Empty input skips the DAO lookup. The first snapshot's orderKey is taken as the window
    // minimum, so messages must arrive oldest first.
    val existingRows =
        if (messages.isEmpty()) {
            emptyList()
        } else {
            messageDao.getHistoryMergeCandidates(
                sessionId = localSessionId,
                windowMinOrderKey = messages.first().orderKey,
                liveThinkingPrefix = remoteMessageCacheId(localSessionId, "live-thinking-"),
                liveToolPrefix = remoteMessageCacheId(localSessionId, "live-tool-"),
            )
        }
    val existingById = existingRows.associateBy(MessageEntity::messageId)
    val rows =
        messages.map { snapshot ->
            val canonical =
                MessageEntity.fromSnapshot(
                    sessionId = localSessionId,
                    snapshot = snapshot,
                    messageId = remoteMessageCacheId(localSessionId, snapshot.messageId),
                )
            val mergedParts =
                mergeOpenThinkingParts(
                    messageParts = canonical.parts(),
                    openThinkingParts = existingById[canonical.messageId]?.parts().orEmpty(),
                    position = ThinkingMergePosition.BEFORE_FIRST_TEXT,
                )
            // Re-encodes contentJson only when merging changed the parts; otherwise the canonical
            // row is kept.
            if (mergedParts == canonical.parts()) canonical else canonical.copy(contentJson = encode(mergedParts))
        }
    val mergedRows = if (messages.isEmpty()) {
        emptyList()
    } else {
        mergeHistoryRowsWithLocalToolRows(rows, existingRows)
    }
    // Load-older marking needs both the latest-window mode and hasMore; any other mode with
    // hasMore true gives false.
    val markLoadOlder = mode == HistoryApplyMode.MERGE_LATEST_WINDOW && hasMore
    val historyWindowStartOrderKey = rows.firstOrNull()?.orderKey
    messageDao.mergeLatestSessionHistory(
        localSessionId,
        mergedRows,
        markLoadOlder,
        historyWindowStartOrderKey,
    )
    // Per-session caches are dropped after the write so the refresh below rebuilds from the merged
    // rows rather than pre-merge state.
    orderKeys.remove(localSessionId)
    thinkingRow.remove(localSessionId)
    clearLiveTouchState(localSessionId)
    refreshFromHistorySnapshot(localSessionId, mergedRows)
}
