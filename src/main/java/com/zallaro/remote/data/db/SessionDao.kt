/*
 * Room DAO for session rows keyed by id, with flows for observing all rows or one row. Bulk upkeep
 * selects rows by id pattern: either "session-<computerPrefix>-…" or a plain endpoint prefix. Each
 * group can be pruned to a kept id set, optionally limited to rows whose projectionVersion is at
 * or below a bound. The clear queries reset that version to 0.
 */
package com.zallaro.remote.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SessionDao {
    /**
     * updatedAt is text, so newest-first order holds only as far as the stored strings sort as
     * text.
     */
    @Query("SELECT * FROM sessions ORDER BY updatedAt DESC")
    fun observeAll(): Flow<List<SessionEntity>>

    @Query("SELECT * FROM sessions WHERE id = :sessionId LIMIT 1")
    fun observeById(sessionId: String): Flow<SessionEntity?>

    @Query("SELECT * FROM sessions WHERE id = :sessionId LIMIT 1")
    suspend fun getById(sessionId: String): SessionEntity?

    @Query("SELECT * FROM sessions WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<SessionEntity>

    /**
     * The match uses LIKE, so "%" or "_" inside the prefix act as wildcards.
     */
    @Query("SELECT * FROM sessions WHERE id LIKE :prefix || '%'")
    suspend fun getRowsByPrefix(prefix: String): List<SessionEntity>

    @Query("SELECT * FROM sessions WHERE id LIKE 'session-' || :computerPrefix || '-%'")
    suspend fun getProjectScopedRowsForComputer(computerPrefix: String): List<SessionEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(sessions: List<SessionEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(session: SessionEntity)

    /**
     * Unlike updateActivityFromHistory, this always sets updatedAt and can move it backwards.
     */
    @Query("UPDATE sessions SET updatedAt = :updatedAt, lastMessagePreview = :lastPreview WHERE id = :sessionId")
    suspend fun touch(
        sessionId: String,
        updatedAt: String,
        lastPreview: String?,
    )

    // Only moves updatedAt forward.
    @Query(
        """
        UPDATE sessions
        SET lastMessagePreview = :lastPreview,
            updatedAt = CASE
                WHEN :updatedAt > updatedAt THEN :updatedAt
                ELSE updatedAt
            END
        WHERE id = :sessionId
        """
    )
    /**
     * The comparison is textual. With "b" stored, an incoming "a" keeps "b", but the preview is
     * still overwritten, even with null.
     */
    suspend fun updateActivityFromHistory(
        sessionId: String,
        updatedAt: String,
        lastPreview: String?,
    )

    @Query("UPDATE sessions SET lastMessagePreview = :lastPreview WHERE id = :sessionId")
    suspend fun updatePreview(
        sessionId: String,
        lastPreview: String?,
    )

    /**
     * After a reset to 0, these rows fall under any later version-limited delete, since 0 is at or
     * below every non-negative bound.
     */
    @Query("UPDATE sessions SET projectionVersion = 0 WHERE id LIKE :endpointPrefix || '%'")
    suspend fun clearEndpointProjectionVersions(endpointPrefix: String)

    @Query("UPDATE sessions SET projectionVersion = 0 WHERE id NOT LIKE 'fwd://%'")
    suspend fun clearLegacyProjectionVersions()

    // A maxProjectionVersion of 0 means no version limit.
    @Query(
        """
        DELETE FROM sessions
        WHERE id LIKE 'session-' || :computerPrefix || '-%'
          AND id NOT IN (:keepIds)
          AND (
            0 = :maxProjectionVersion
            OR projectionVersion <= :maxProjectionVersion
          )
        """
    )
    /**
     * Example: keepIds [a] with bound 5 deletes every matching row except a whose version is 5 or
     * less. A row at version 7 survives.
     */
    suspend fun deleteProjectScopedRowsExceptUpToVersion(
        computerPrefix: String,
        keepIds: List<String>,
        maxProjectionVersion: Long,
    )

    @Query(
        """
        DELETE FROM sessions
        WHERE id LIKE :endpointPrefix || '%'
          AND id NOT IN (:keepIds)
          AND (
            0 = :maxProjectionVersion
            OR projectionVersion <= :maxProjectionVersion
          )
        """
    )
    /**
     * Same pruning as the project-scoped variant, but rows are selected by plain id prefix.
     */
    suspend fun deleteEndpointRowsExceptUpToVersion(
        endpointPrefix: String,
        keepIds: List<String>,
        maxProjectionVersion: Long,
    )

    @Query(
        """
        DELETE FROM sessions
        WHERE id LIKE 'session-' || :computerPrefix || '-%'
          AND (
            0 = :maxProjectionVersion
            OR projectionVersion <= :maxProjectionVersion
          )
        """
    )
    /**
     * With no keep list, every row in the group up to the bound is deleted, or the whole group
     * when the bound is 0.
     */
    suspend fun deleteProjectScopedRowsUpToVersion(
        computerPrefix: String,
        maxProjectionVersion: Long,
    )

    @Query(
        """
        DELETE FROM sessions
        WHERE id LIKE :endpointPrefix || '%'
          AND (
            0 = :maxProjectionVersion
            OR projectionVersion <= :maxProjectionVersion
          )
        """
    )
    suspend fun deleteEndpointRowsUpToVersion(
        endpointPrefix: String,
        maxProjectionVersion: Long,
    )

    @Query("DELETE FROM sessions")
    suspend fun clear()

    @Query("DELETE FROM sessions WHERE id = :sessionId")
    suspend fun deleteById(sessionId: String)
}
