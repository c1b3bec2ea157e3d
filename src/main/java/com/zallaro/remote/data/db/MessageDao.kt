/*
 * Room DAO for per-session message rows sorted by the text orderKey. Reads return one-shot lists
 * or observable flows, and every insert replaces rows with the same messageId. Replacing a whole
 * history and merging a window run as transactions built from the delete and upsert queries here,
 * so the two steps commit together.
 */
package com.zallaro.remote.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY orderKey ASC")
    fun observeForSession(sessionId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY orderKey ASC")
    suspend fun getForSession(sessionId: String): List<MessageEntity>

    /**
     * Sorting DESC with LIMIT 1 gives the row with the greatest orderKey, or null when the session
     * has no rows.
     */
    @Query("SELECT * FROM messages WHERE sessionId = :sessionId ORDER BY orderKey DESC LIMIT 1")
    suspend fun latestForSession(sessionId: String): MessageEntity?

    @Query(
        """
        SELECT * FROM messages
        WHERE sessionId = :sessionId
          AND (
            orderKey >= :windowMinOrderKey
            OR messageId LIKE :liveThinkingPrefix || '%'
            OR messageId LIKE :liveToolPrefix || '%'
            OR orderKey LIKE 'live-thinking-%'
            OR orderKey LIKE 'live-tool-%'
          )
        ORDER BY orderKey ASC
        """
    )
    /**
     * Returns rows at or after the window start, plus any row whose messageId or orderKey has a
     * live prefix wherever it sits. orderKey is compared as text, so "10" sorts before "9".
     */
    suspend fun getHistoryMergeCandidates(
        sessionId: String,
        windowMinOrderKey: String,
        liveThinkingPrefix: String,
        liveToolPrefix: String,
    ): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE messageId = :messageId LIMIT 1")
    suspend fun getById(messageId: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(message: MessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    @Query(
        """
        DELETE FROM messages
        WHERE sessionId = :sessionId
          AND orderKey >= :minOrderKey
          AND messageId NOT IN (:keepIds)
        """
    )
    /**
     * Removes rows inside the window that the fresh page left out. Rows below minOrderKey are
     * kept.
     */
    suspend fun deleteFromLatestWindowExcept(
        sessionId: String,
        minOrderKey: String,
        keepIds: List<String>,
    )

    @Transaction
    suspend fun replaceSessionHistory(
        sessionId: String,
        messages: List<MessageEntity>,
    ) {
        // The delete runs before the empty check, so an empty list still clears the session.
        deleteForSession(sessionId)
        if (messages.isEmpty()) return
        upsertAll(messages)
    }

    // Merges the newest page of history: rows older than the window are kept,
    // rows inside the window that are not in the page are removed.
    @Transaction
    suspend fun mergeLatestSessionHistory(
        sessionId: String,
        messages: List<MessageEntity>,
        hasOlder: Boolean,
        windowMinOrderKey: String? = messages.firstOrNull()?.orderKey,
    ) {
        // An empty page has nothing to keep, so the whole session is cleared.
        if (messages.isEmpty()) {
            deleteForSession(sessionId)
            return
        }
        // With no older pages, this page is the full history, so plain replacement is used.
        if (!hasOlder) {
            replaceSessionHistory(sessionId, messages)
            return
        }
        // Example: a page with keys c and d and window c keeps a and b below c, and removes any
        // other row at c or later.
        upsertAll(messages)
        deleteFromLatestWindowExcept(
            sessionId = sessionId,
            minOrderKey = windowMinOrderKey ?: messages.first().orderKey,
            keepIds = messages.map { it.messageId },
        )
    }

    @Query("DELETE FROM messages WHERE sessionId = :sessionId")
    suspend fun deleteForSession(sessionId: String)

    @Delete
    suspend fun delete(message: MessageEntity)

    @Query("DELETE FROM messages WHERE messageId = :messageId")
    suspend fun deleteById(messageId: String)

    @Query("DELETE FROM messages")
    suspend fun clear()
}
