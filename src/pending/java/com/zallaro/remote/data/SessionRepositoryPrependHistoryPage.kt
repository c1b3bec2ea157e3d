/*
 * Saves one page of older remote messages for a local session, but only while the caller's history
 * window token is still the current one.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.db.MessageEntity
import com.zallaro.remote.rcp.MessageSnapshot
import java.util.concurrent.CancellationException

internal suspend fun SessionRepository.prependHistoryPage(
    localSessionId: String,
    window: HistoryWindowToken,
    messages: List<MessageSnapshot>,
) {
    // Compares by identity: if any other token has replaced this one, the page is stale and is
    // dropped as a cancellation.
    if (historyWindows[localSessionId] !== window) {
        throw CancellationException("History window was replaced")
    }
    if (messages.isEmpty()) return
    // Comes after the empty check, so an empty page creates no session row.
    ensureSessionRow(localSessionId)
    messageDao.upsertAll(messages.map { snapshot ->
        MessageEntity.fromSnapshot(
            sessionId = localSessionId,
            snapshot = snapshot,
            messageId = remoteMessageCacheId(localSessionId, snapshot.messageId),
        )
    })
}
