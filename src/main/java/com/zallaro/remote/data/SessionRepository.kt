/*
 * Keeps a local Room cache of remote sessions and their messages in step with session-list
 * snapshots, history pages and a live stream of RCP events, and exposes it as Flows. Writes for
 * one cached session id run under that id's mutex. Events and history pages are also written
 * inside a database transaction, so each one's DAO reads and writes, and the in-memory maps that
 * follow them, advance one step at a time. Beside the tables the repository holds per-session live
 * state: the open thinking row, order-key generators, run and activity tracking, history-window
 * tokens and throttled preview writes. All of it is keyed by cached session id and dropped by
 * clearCache or deleteSession. The top-level functions merge history snapshots with rows that
 * exist only live, and compare activity times written as ISO instants or as epoch milliseconds.
 */
package com.zallaro.remote.data

import androidx.room.withTransaction
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.db.DataJson
import com.zallaro.remote.data.db.MessageDao
import com.zallaro.remote.data.db.MessageEntity
import com.zallaro.remote.data.db.SessionDao
import com.zallaro.remote.data.db.SessionEntity
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpToolDisplayProjection
import com.zallaro.remote.rcp.SessionSummary
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Timestamps the class makes up itself, for placeholder rows, delta and tool rows and preview
 * buckets, come from the injected now(), so a test can pass a fixed clock.
 */
class SessionRepository(
    private val database: AppDatabase,
    internal val sessionDao: SessionDao,
    internal val messageDao: MessageDao,
    private val now: () -> String = { isoNow() },
) {
    /** One mutex per cached session id; serializes writes for that session. */
    private val sessionLocks = ConcurrentHashMap<String, Mutex>()

    // Returns the stored token or stores a new one, under the same lock that prependHistoryPage
    // and applyHistory take. prependHistoryPage later accepts a page only while the map still
    // holds this exact instance. The id is used as given, so it must be the cached session id that
    // applyHistory and deleteSession compute from the scope ids.
    suspend fun captureHistoryWindow(sessionId: String): HistoryWindowToken = withSessionLock(sessionId) {
        historyWindows.getOrPut(sessionId) { HistoryWindowToken(sessionId) }
    }

    // ConcurrentMap.getOrPut keeps only the first value stored for a key, so callers racing on a
    // new id end up sharing one Mutex.
    private fun lockFor(sessionId: String): Mutex = sessionLocks.getOrPut(sessionId) { Mutex() }

    // kotlinx Mutex is not reentrant, so block must not call another method that takes the same
    // session lock, or it suspends forever.
    private suspend inline fun <T> withSessionLock(sessionId: String, block: () -> T): T =
        lockFor(sessionId).withLock { block() }

    fun sessions(): Flow<List<SessionEntity>> = sessionDao.observeAll()

    fun session(sessionId: String): Flow<SessionEntity?> = sessionDao.observeById(sessionId)

    fun messages(sessionId: String): Flow<List<MessageEntity>> = messageDao.observeForSession(sessionId)

    // Tokens are cleared first, so a prependHistoryPage that checks its token after this point
    // throws instead of writing. Messages and sessions are then cleared in one transaction. The
    // lock map is cleared last: a call already holding an old mutex keeps it, while later calls
    // get new ones.
    suspend fun clearCache() {
        historyWindows.clear()
        database.withTransaction {
            messageDao.clear()
            sessionDao.clear()
        }
        orderKeys.clear()
        thinkingRow.clear()
        executionState.clear()
        streamingTouchAt.clear()
        pendingStreamingPreview.clear()
        sessionLocks.clear()
    }

    suspend fun deleteSession(sessionId: String, endpointId: String? = null, computerId: String? = null, projectId: String? = null) {
        val cacheId = remoteSessionCacheId(computerId, projectId, endpointId, sessionId)
        // The lock is keyed by the cached id, the same key onEvent and applyHistory use, so a
        // delete cannot interleave with an event write for that session. Messages go before the
        // session row within one transaction. Then all in-memory state for the id is dropped,
        // except its entry in sessionLocks.
        withSessionLock(cacheId) {
            database.withTransaction {
                messageDao.deleteForSession(cacheId)
                sessionDao.deleteById(cacheId)
            }
            historyWindows.remove(cacheId)
            orderKeys.remove(cacheId)
            thinkingRow.remove(cacheId)
            executionState.remove(cacheId)
            clearLiveTouchState(cacheId)
        }
    }

    // Blank ids count as absent, and the most specific known scope decides which stored projection
    // versions are cleared before a new stream. For example, computerId "c1" with projectId ""
    // skips the first branch and clears the computer prefix, plus the endpoint prefix when an
    // endpoint id is present. With no usable id, only the legacy versions are cleared. No session
    // lock is taken here.
    suspend fun beginProjectionStream(endpointId: String?, computerId: String? = null, projectId: String? = null) {
        val scopedComputerId = computerId?.takeIf { it.isNotBlank() }
        val scopedProjectId = projectId?.takeIf { it.isNotBlank() }
        val scopedEndpointId = endpointId?.takeIf { it.isNotBlank() }
        when {
            scopedComputerId != null && scopedProjectId != null ->
                sessionDao.clearEndpointProjectionVersions(remoteSessionProjectCachePrefix(scopedComputerId, scopedProjectId))
            scopedComputerId != null -> {
                sessionDao.clearEndpointProjectionVersions(remoteSessionComputerCachePrefix(scopedComputerId))
                // The endpoint-scoped versions are cleared as well when an endpoint is known.
                if (scopedEndpointId != null) {
                    sessionDao.clearEndpointProjectionVersions(remoteSessionEndpointCachePrefix(scopedEndpointId))
                }
            }
            scopedEndpointId != null ->
                sessionDao.clearEndpointProjectionVersions(remoteSessionEndpointCachePrefix(scopedEndpointId))
            else -> sessionDao.clearLegacyProjectionVersions()
        }
    }

    /**
     * Applies a remote session-list snapshot in one transaction and returns the ids of cached
     * sessions that the snapshot removed.
     */
    suspend fun applySessionList(
        entries: List<SessionSummary>,
        endpointId: String? = null,
        projectionVersion: Long? = null,
        computerId: String? = null,
        projectId: String? = null,
        replaceSnapshot: Boolean = false,
    ): List<String> = database.withTransaction {
        // The helper receives the repository itself and runs inside the one transaction opened
        // above, so an exception anywhere rolls back the whole snapshot. No per-session lock is
        // taken for the sessions it touches.
        SessionRepositoryApplySessionList(replaceSnapshot, projectionVersion, computerId, projectId, endpointId, entries, this)()
    }

    /**
     * For a computer-wide (project-less) snapshot, rebuilds the stored project-scoped rows of
     * that computer whose protocol id is advertised by a summary without a workspace root hash.
     */
    internal suspend fun endpointProjectionOverlayRows(
        entries: List<SessionSummary>,
        computerId: String?,
        projectId: String?,
        projectionVersion: Long?,
        rowFromSummary: (SessionSummary, String, SessionEntity, String?) -> SessionEntity,
    ): List<SessionEntity> {
        // Only a computer-wide snapshot qualifies: a non-blank computerId with a null or blank
        // projectId. Any other combination yields no rows.
        if (computerId.isNullOrBlank() || !projectId.isNullOrBlank()) return emptyList()
        // Summaries carrying a workspace root hash are left out. With duplicate summary ids, the
        // later summary wins.
        val advertisedWholeSessionIds = entries.filter { it.workspaceRootHash.isNullOrBlank() }.associateBy { it.id }
        return sessionDao.getProjectScopedRowsForComputer(remoteSessionComputerCachePrefix(computerId))
            .mapNotNull { existing ->
                val summary = advertisedWholeSessionIds[remoteSessionProtocolId(existing.id)] ?: return@mapNotNull null
                // A row whose stored version is newer than the snapshot's, or any versioned row
                // when the snapshot has none, is left as stored.
                if (projectionIsStale(existing.projectionVersion, projectionVersion)) return@mapNotNull null
                // Once the host reports a status that is not in flight, the local run and activity
                // tracking and any held-back preview for that row are dropped, so later events
                // start clean.
                if (!isExecutionInFlight(summary.executionStatus)) {
                    executionState.remove(existing.id)
                    clearLiveTouchState(existing.id)
                }
                // The existing row's id and projectId are passed through, so the rebuilt row stays
                // in its project scope.
                rowFromSummary(summary, existing.id, existing, existing.projectId)
            }
    }

    /** Applies a history page for the session under its lock. */
    suspend fun applyHistory(
        sessionId: String,
        messages: List<MessageSnapshot>,
        mode: HistoryApplyMode,
        endpointId: String? = null,
        computerId: String? = null,
        projectId: String? = null,
        hasMore: Boolean = false,
    ) {
        val cacheId = remoteSessionCacheId(computerId, projectId, endpointId, sessionId)
        withSessionLock(cacheId) {
            database.withTransaction {
                // This resolves to a different applyHistory overload (it takes localSessionId),
                // not to this method. It runs in the transaction opened above and under the
                // session lock.
                applyHistory(localSessionId = cacheId, messages = messages, mode = mode, hasMore = hasMore)
            }
            // The captured window is dropped once the latest window is replaced or no older pages remain.
            if (mode == HistoryApplyMode.REPLACE_LATEST_WINDOW || !hasMore) historyWindows.remove(cacheId)
        }
    }

    /** Merges an older history page into the session of [window]. */
    suspend fun prependHistoryPage(window: HistoryWindowToken, messages: List<MessageSnapshot>) {
        // window.sessionId is used directly as the lock and row key, so it must already be the
        // cached session id.
        val sessionId = window.sessionId
        withSessionLock(sessionId) {
            // A page for a window that applyHistory or clearCache has replaced is abandoned.
            if (historyWindows[sessionId] !== window) throw CancellationException("History window was replaced")
            database.withTransaction {
                // Every cached row of the session is loaded once, so each incoming message is
                // compared without a query of its own.
                val existing = messageDao.getForSession(sessionId).associateBy { it.messageId }
                val mapped = messages.map { message ->
                    val cacheMessageId = remoteMessageCacheId(sessionId, message.messageId)
                    val local = existing[cacheMessageId]
                    val base = MessageEntity.fromSnapshot(sessionId, message, cacheMessageId)
                    // updatedAt values are compared as strings, in lexical order. A local row
                    // strictly later than the snapshot row is kept whole; on a tie the snapshot
                    // row wins. Rows absent from the page are not touched.
                    if (local != null && base.updatedAt < local.updatedAt) local else base
                }
                messageDao.upsertAll(mapped)
            }
        }
    }

    /** Applies one RCP event to the cache under the session lock. */
    suspend fun onEvent(
        event: RcpEvent,
        endpointId: String? = null,
        computerId: String? = null,
        projectId: String? = null,
    ) {
        // sessionId() returns null for events that carry no session, and such events are dropped
        // here before any lock is taken.
        val cacheId = remoteSessionCacheId(computerId, projectId, endpointId, event.sessionId() ?: return)
        withSessionLock(cacheId) {
            // applyEventLocked and the helpers it calls run inside this one transaction, so the
            // rows a single event writes commit together.
            database.withTransaction { applyEventLocked(cacheId, event) }
        }
    }

    // The caller must already hold the session lock for sessionId, which is the cached id. Events
    // that do not affect the cache fall to Unit. The statuses set here are running, idle,
    // waiting_permission and waiting_user.
    internal suspend fun applyEventLocked(sessionId: String, event: RcpEvent) {
        when (event) {
            is RcpEvent.MessageUser -> {
                ensureSessionRow(sessionId)
                // The row id goes through remoteMessageCacheId as history rows do, so a later
                // history page with the same message id maps to this row.
                messageDao.insert(MessageEntity.fromSnapshot(sessionId, event.message, remoteMessageCacheId(sessionId, event.message.messageId)))
                // No preview is passed, so the stored preview is kept while the activity time may
                // move forward.
                advanceHostActivity(sessionId, event.message.updatedAt ?: event.message.createdAt)
            }
            is RcpEvent.SteerInserted -> Unit
            is RcpEvent.TextDelta -> appendText(sessionId, event.messageId, event.delta)
            is RcpEvent.ThinkingDelta -> appendThinking(sessionId, event.delta)
            is RcpEvent.ToolStarted -> toolStarted(sessionId, event.callId, event.toolName, event.toolInput, event.display)
            is RcpEvent.ToolCompleted -> toolResult(sessionId, event.callId, event.result, event.display, isError = false)
            is RcpEvent.ToolFailed -> toolResult(sessionId, event.callId, event.error, event.display, isError = true)
            is RcpEvent.RunStarted -> {
                // A new run starts a new thinking run. Any preview held back from the previous run
                // is discarded without being written.
                thinkingRow.remove(sessionId)
                clearLiveTouchState(sessionId)
                executionStateFor(sessionId).runStarted(event.runId)
                setExecution(sessionId, "running")
            }
            is RcpEvent.RunEnded -> {
                // Publish any coalesced preview before the execution status settles.
                thinkingRow.remove(sessionId)
                val state = executionStateFor(sessionId)
                state.runEnded(event.runId)
                flushStreamingPreview(sessionId)
                // The status stays running while the tracked state still reports something in
                // flight after this run is removed.
                setExecution(sessionId, if (state.isInFlight()) "running" else "idle")
            }
            is RcpEvent.RunOutput,
            is RcpEvent.FileHistoryUpdated,
            is RcpEvent.Error,
            -> Unit
            is RcpEvent.SessionUpdated -> applySessionMetadata(sessionId, event)
            is RcpEvent.SessionProjectionSnapshot,
            is RcpEvent.SessionProjectionUpdated -> Unit
            is RcpEvent.PermissionRequested -> setExecution(sessionId, "waiting_permission")
            is RcpEvent.PermissionResolved -> setExecution(sessionId, "running")
            is RcpEvent.SessionActive,
            is RcpEvent.ProviderSettingsUpdated -> Unit
            is RcpEvent.AskRequested -> setExecution(sessionId, "waiting_user")
            is RcpEvent.AskCancelled -> setExecution(sessionId, "running")
            is RcpEvent.FileAvailable -> Unit
            is RcpEvent.ActivityStarted -> {
                executionStateFor(sessionId).activityStarted(event.activityId)
                setExecution(sessionId, "running")
            }
            is RcpEvent.ActivityUpdated -> {
                // An update registers the activity too, so an update seen without its start still
                // counts as in flight until ActivityEnded arrives.
                executionStateFor(sessionId).activityStarted(event.activityId)
                setExecution(sessionId, "running")
            }
            is RcpEvent.ActivityEnded -> {
                val state = executionStateFor(sessionId)
                state.activityEnded(event.activityId)
                setExecution(sessionId, if (state.isInFlight()) "running" else "idle")
            }
            is RcpEvent.WorkflowStarted -> {
                // Workflow runs share the activity set under a "workflow:" prefix.
                // WorkflowCompleted must build the same string to end them.
                executionStateFor(sessionId).activityStarted("workflow:${event.run.workflowRunId}")
                setExecution(sessionId, "running")
            }
            is RcpEvent.WorkflowUpdated -> {
                executionStateFor(sessionId).activityStarted("workflow:${event.snapshot.run.workflowRunId}")
                setExecution(sessionId, "running")
            }
            is RcpEvent.WorkflowCompleted -> {
                val state = executionStateFor(sessionId)
                state.activityEnded("workflow:${event.workflowRunId}")
                setExecution(sessionId, if (state.isInFlight()) "running" else "idle")
            }
            is RcpEvent.Compaction,
            is RcpEvent.Connected,
            is RcpEvent.Disconnected,
            is RcpEvent.HostClosing,
            -> Unit
        }
    }

    // When no row exists yet, a placeholder is created carrying the event's fields.
    private suspend fun applySessionMetadata(sessionId: String, event: RcpEvent.SessionUpdated) {
        val local = sessionDao.getById(sessionId)
        val hasSelection = event.selectedProviderId != null || event.selectedModelId != null
        if (local == null) {
            // The event's own time is used when present, otherwise the injected clock.
            val at = event.updatedAt ?: now()
            sessionDao.upsert(
                SessionEntity(
                    id = sessionId,
                    title = event.title,
                    createdAt = at,
                    updatedAt = at,
                    lastPreview = null,
                    lifecycle = event.lifecycle,
                    currentModeId = event.currentModeId,
                    toolApprovalMode = event.toolApprovalMode,
                    selectedProviderId = event.selectedProviderId,
                    selectedModelId = event.selectedModelId,
                    reasoningEffort = event.reasoningEffort,
                    serviceTier = event.serviceTier,
                    projectId = remoteSessionProjectId(sessionId),
                    isPlaceholder = true,
                ),
            )
            return
        }
        // Example: provider "p" with model and effort null stores provider "p" and clears model
        // and effort. With no selection, an effort of "high" replaces the stored one and a null
        // effort keeps it.
        sessionDao.upsert(
            local.copy(
                title = event.title ?: local.title,
                updatedAt = event.updatedAt ?: local.updatedAt,
                lifecycle = event.lifecycle ?: local.lifecycle,
                currentModeId = event.currentModeId ?: local.currentModeId,
                toolApprovalMode = event.toolApprovalMode ?: local.toolApprovalMode,
                // With a provider/model selection, effort and tier are taken as sent;
                // otherwise only non-null values override the stored ones.
                selectedProviderId = if (hasSelection) event.selectedProviderId else local.selectedProviderId,
                selectedModelId = if (hasSelection) event.selectedModelId else local.selectedModelId,
                reasoningEffort = if (hasSelection) event.reasoningEffort else event.reasoningEffort ?: local.reasoningEffort,
                serviceTier = if (hasSelection) event.serviceTier else event.serviceTier ?: local.serviceTier,
            ),
        )
    }

    // Appends a streamed text delta to its assistant message and folds the session's open thinking
    // row into that message.
    private suspend fun appendText(sessionId: String, messageProtocolId: String, delta: String) {
        ensureSessionRow(sessionId)
        val at = now()
        val messageId = remoteMessageCacheId(sessionId, messageProtocolId)
        val existing = messageDao.getById(messageId)
        // The open thinking row is used only when it is a different row from the target message.
        val thinking = thinkingRow[sessionId]?.let { messageDao.getById(it) }?.takeUnless { it.messageId == messageId }
        // For an existing message, thinking parts go after all of its parts.
        // mergeOpenThinkingParts skips any whose text the message already holds.
        val row = if (existing != null) {
            existing.copy(
                updatedAt = at,
                contentJson = encode(
                    appendText(
                        mergeOpenThinkingParts(
                            existing.parts(),
                            thinking?.parts().orEmpty(),
                            ThinkingMergePosition.AFTER_EXISTING_PARTS,
                        ),
                        delta,
                    ),
                ),
            )
        } else {
            // A new message takes the thinking row's order key and creation time, so it sits where
            // the thinking started. With no open thinking it gets the next key and the current
            // time. Its thinking parts come first, because the empty list has no Text part.
            MessageEntity(
                messageId,
                sessionId,
                ROLE_ASSISTANT,
                thinking?.orderKey ?: nextOrderKey(sessionId),
                thinking?.createdAt ?: at,
                at,
                contentJson = encode(appendText(mergeOpenThinkingParts(emptyList(), thinking?.parts().orEmpty(), ThinkingMergePosition.BEFORE_FIRST_TEXT), delta)),
            )
        }
        // Upserting the message and deleting the thinking row in one transaction means the
        // thinking text is never stored twice or lost between the two writes.
        database.withTransaction {
            messageDao.upsert(row)
            thinking?.let { messageDao.delete(it) }
        }
        // The open thinking row has been folded into this message.
        thinkingRow.remove(sessionId)
        // Text previews go through the per-second throttle below.
        refreshStreamingPreview(sessionId, previewOf(row))
    }

    // Appends a thinking delta to the open thinking row. A new row is started when none is open or
    // the recorded row is no longer stored.
    private suspend fun appendThinking(sessionId: String, delta: String) {
        ensureSessionRow(sessionId)
        val at = now()
        val thinkingId = thinkingRow[sessionId]
        val existing = thinkingId?.let { messageDao.getById(it) }
        val row = if (existing != null) {
            existing.copy(updatedAt = at, contentJson = encode(appendThinking(existing.parts(), delta)))
        } else {
            // Thinking ids do not pass through remoteMessageCacheId, so isLiveThinkingRow matches
            // them by their raw prefix.
            val id = syntheticId(THINKING_ID_PREFIX, sessionId)
            // Recorded so that later thinking deltas and the next text delta find this row.
            thinkingRow[sessionId] = id
            MessageEntity(
                id, sessionId, ROLE_ASSISTANT, nextOrderKey(sessionId), at, at,
                contentJson = encode(listOf(MessagePart.Thinking(delta))),
            )
        }
        messageDao.upsert(row)
        // previewOf yields null for a thinking-only row. In a bucket already written this changes
        // nothing. In a new bucket it writes nothing but still claims the bucket and discards any
        // pending text preview.
        refreshStreamingPreview(sessionId, previewOf(row))
    }

    // Opens a tool call as its own assistant row keyed by call id, so the matching result lands in
    // the same row.
    private suspend fun toolStarted(
        sessionId: String,
        callId: String,
        toolName: String,
        toolInput: String?,
        display: RcpToolDisplayProjection?,
    ) {
        ensureSessionRow(sessionId)
        val at = now()
        thinkingRow.remove(sessionId) // A tool call closes the continuous-thinking run.
        val messageId = toolMessageId(sessionId, callId)
        // Input is stored as a JSON string primitive, or as JsonNull when absent.
        val row = MessageEntity(
            messageId,
            sessionId,
            ROLE_ASSISTANT,
            nextOrderKey(sessionId),
            at,
            at,
            contentJson = encode(listOf(MessagePart.ToolUse(callId, toolName, jsonText(toolInput), display))),
        )
        // insert, not upsert: what a repeated call id does is left to the DAO.
        messageDao.insert(row)
        // The row holds only a ToolUse part, so previewOf returns null and the stored preview
        // stays as it was.
        refreshPreview(sessionId, previewOf(row))
    }

    // Adds a result to the row toolStarted opened. When no start was seen, it creates a separate
    // tool_result row with the next order key.
    private suspend fun toolResult(
        sessionId: String,
        callId: String,
        result: String?,
        display: RcpToolDisplayProjection?,
        isError: Boolean,
    ) {
        ensureSessionRow(sessionId)
        val at = now()
        val messageId = toolMessageId(sessionId, callId)
        val existing = messageDao.getById(messageId)
        // A success stores isError as null rather than false.
        val part = MessagePart.ToolResult(callId, jsonText(result), isError = if (isError) true else null, display = display)
        val row = if (existing != null) {
            // Parts are appended, so a repeated result for the same call adds another ToolResult
            // part.
            existing.copy(updatedAt = at, contentJson = encode(existing.parts() + part))
        } else {
            MessageEntity(messageId, sessionId, ROLE_TOOL_RESULT, nextOrderKey(sessionId), at, at, contentJson = encode(listOf(part)))
        }
        messageDao.upsert(row)
        refreshPreview(sessionId, previewOf(row))
    }

    // Moves the session's activity time forward to at. An unknown session gets a placeholder
    // stamped with that time.
    private suspend fun advanceHostActivity(sessionId: String, at: String, preview: String? = null) {
        val local = sessionDao.getById(sessionId)
        if (local == null) {
            sessionDao.upsert(
                SessionEntity(
                    id = sessionId,
                    title = null,
                    createdAt = at,
                    updatedAt = at,
                    lastPreview = preview,
                    activityAt = at,
                    projectId = remoteSessionProjectId(sessionId),
                    isPlaceholder = true,
                ),
            )
            return
        }
        val currentActivity = local.activityAt ?: local.updatedAt
        // A placeholder that never had activity accepts any time; otherwise only a strictly later
        // instant touches the row. Example: a stored activity of "5000" with an incoming "3000"
        // (epoch millis) leaves the time as it was.
        if ((local.isPlaceholder && local.activityAt == null) || parseActivityInstant(at).isAfter(parseActivityInstant(currentActivity))) {
            sessionDao.touch(sessionId, at, preview ?: local.lastPreview)
        } else {
            // Older activity does not move the activity time; only the preview is refreshed.
            refreshPreview(sessionId, preview)
        }
    }

    /** Writes the preview at most once per live touch bucket; later updates in the bucket are held back. */
    private suspend fun refreshStreamingPreview(sessionId: String, preview: String?) {
        // Example: deltas at 10.2 s and 10.7 s both map to bucket "10". The first writes its
        // preview and the second is held. A delta at 11.1 s writes directly and discards the held
        // one.
        val bucket = liveTouchBucket(now())
        if (streamingTouchAt[sessionId] == bucket) {
            // Keep the latest preview; it is written when the run ends.
            preview?.let { pendingStreamingPreview[sessionId] = it }
            return
        }
        // The bucket is claimed even when preview is null and nothing was written.
        refreshPreview(sessionId, preview)
        streamingTouchAt[sessionId] = bucket
        pendingStreamingPreview.remove(sessionId)
    }

    /** Writes any preview held back by [refreshStreamingPreview] and resets the touch bucket. */
    private suspend fun flushStreamingPreview(sessionId: String) {
        // Both paths forget the bucket, so the first delta after the run ends writes immediately.
        val preview = pendingStreamingPreview.remove(sessionId)
        if (preview == null) {
            streamingTouchAt.remove(sessionId)
            return
        }
        refreshPreview(sessionId, preview)
        streamingTouchAt.remove(sessionId)
    }

    // Drops the bucket and any held preview without writing it.
    internal fun clearLiveTouchState(sessionId: String) {
        streamingTouchAt.remove(sessionId)
        pendingStreamingPreview.remove(sessionId)
    }

    // A null preview never clears the stored one.
    private suspend fun refreshPreview(sessionId: String, preview: String?) {
        if (preview == null) return
        sessionDao.updatePreview(sessionId, preview)
    }

    // Sets a session's activity time and preview from a full history snapshot, using the same
    // newer-wins rule as advanceHostActivity.
    internal suspend fun refreshFromHistorySnapshot(sessionId: String, messages: List<MessageEntity>) {
        // The preview comes from the last row in list order, while the time comes from the row
        // with the latest updatedAt; these can be different rows.
        val preview = messages.lastOrNull()?.let(::previewOf)
        val latest = messages.maxByOrNull { parseActivityInstant(it.updatedAt) }
        // An empty list has no latest row, so only the preview path runs, and with a null preview
        // nothing is written.
        val at = latest?.updatedAt ?: run {
            refreshPreview(sessionId, preview)
            return
        }
        val local = sessionDao.getById(sessionId)
        val currentActivity = local?.activityAt ?: local?.updatedAt
        // A placeholder, or a row with no time, takes the snapshot's time; a real row moves only
        // to a strictly later one. A timestamp that is neither digits nor an ISO instant makes
        // parseActivityInstant throw.
        if (local == null || local.isPlaceholder || currentActivity == null ||
            parseActivityInstant(at).isAfter(parseActivityInstant(currentActivity))
        ) {
            sessionDao.updateActivityFromHistory(sessionId, at, preview ?: local?.lastPreview)
        } else {
            refreshPreview(sessionId, preview)
        }
    }

    // Writes the execution status on the session row, creating a placeholder first when needed.
    private suspend fun setExecution(sessionId: String, status: String) {
        ensureSessionRow(sessionId)
        val local = checkNotNull(sessionDao.getById(sessionId)) {
            "Session placeholder missing after ensureSessionRow: $sessionId"
        }
        // An unchanged status skips the write, so repeated events with the same status leave the
        // row alone.
        if (local.executionStatus == status) return
        sessionDao.upsert(local.copy(executionStatus = status))
    }

    // Live run and activity tracking per cached session id. It is filled by applyEventLocked and
    // removed per row by endpointProjectionOverlayRows, deleteSession and clearCache.
    internal val executionState = ConcurrentHashMap<String, LiveExecutionState>()

    private fun executionStateFor(sessionId: String): LiveExecutionState {
        return executionState.getOrPut(sessionId) { LiveExecutionState() }
    }

    // Only a missing row gets a placeholder; an existing row is never changed.
    internal suspend fun ensureSessionRow(sessionId: String) {
        if (sessionDao.getById(sessionId) != null) return
        val at = now()
        sessionDao.upsert(
            SessionEntity(
                id = sessionId,
                title = null,
                createdAt = at,
                updatedAt = at,
                lastPreview = null,
                projectId = remoteSessionProjectId(sessionId),
                isPlaceholder = true,
            ),
        )
    }

    // The generator lives in orderKeys across calls until deleteSession or clearCache drops it.
    // Each new key must follow the key of the session's latest stored row.
    private suspend fun nextOrderKey(sessionId: String): String {
        val latest = messageDao.latestForSession(sessionId)?.orderKey.orEmpty()
        val generator = orderKeys.getOrPut(sessionId) { LiveOrderKey() }
        return generator.nextAfter(latest)
    }

    internal fun encode(parts: List<MessagePart>): String = DataJson.encodeParts(parts)

    private fun jsonText(value: String?): JsonElement = value?.let(::JsonPrimitive) ?: JsonNull

    // Example: parts [Thinking, Text(" "), Text("hi")] give "hi"; a row with no non-blank Text
    // gives null.
    private fun previewOf(row: MessageEntity): String? = row.parts()
        .filterIsInstance<MessagePart.Text>()
        .firstNotNullOfOrNull { it.text.takeIf(String::isNotBlank) }

    // Example: [Thinking("a"), Text("b")] plus "c" gives [Thinking("a"), Text("bc")], while
    // [Text("b"), ToolUse] plus "c" appends a new Text("c") after the tool part.
    private fun appendText(parts: List<MessagePart>, delta: String): List<MessagePart> {
        val current = parts.lastOrNull() as? MessagePart.Text
        return if (current != null) parts.dropLast(1) + current.copy(text = current.text + delta) else parts + MessagePart.Text(delta)
    }

    // Same rule for thinking: only a trailing Thinking part is extended.
    private fun appendThinking(parts: List<MessagePart>, delta: String): List<MessagePart> {
        val current = parts.lastOrNull() as? MessagePart.Thinking
        return if (current != null) parts.dropLast(1) + current.copy(thinking = current.thinking + delta) else parts + MessagePart.Thinking(delta)
    }

    // Cache-local ids for live thinking and tool rows.
    private fun syntheticId(prefix: String, sessionId: String): String =
        prefix + "-" + sessionId + "-" + System.nanoTime()
    // The id depends only on session and call id, so toolStarted and toolResult for one call reach
    // the same row. Its protocol part begins with the "live-tool-" text that isLiveToolRow looks
    // for.
    private fun toolMessageId(sessionId: String, callId: String): String =
        remoteMessageCacheId(sessionId, "$TOOL_ID_PREFIX-$callId")

    // Per-session live state, keyed by cached session id.
    private val streamingTouchAt = ConcurrentHashMap<String, String>()
    // Latest preview held back within a streaming bucket, written by flushStreamingPreview when
    // the run ends.
    private val pendingStreamingPreview = ConcurrentHashMap<String, String>()
    // Current history-window token per session, compared by identity in prependHistoryPage.
    internal val historyWindows = ConcurrentHashMap<String, HistoryWindowToken>()
    internal val orderKeys = ConcurrentHashMap<String, LiveOrderKey>()
    // Id of the open thinking row per session, removed when text, a tool start or a run boundary
    // closes the thinking run.
    internal val thinkingRow = ConcurrentHashMap<String, String>()

    companion object {
        const val ROLE_USER = "user"
        const val ROLE_ASSISTANT = "assistant"
        const val ROLE_TOOL_RESULT = "tool_result"
        private const val THINKING_ID_PREFIX = "live-thinking"
        private const val TOOL_ID_PREFIX = "live-tool"

        // Builds a repository on the database's own DAOs with the default ISO clock.
        fun get(database: AppDatabase): SessionRepository = SessionRepository(
            database = database,
            sessionDao = database.sessionDao(),
            messageDao = database.messageDao(),
        )
    }
}

internal fun mergeOpenThinkingParts(
    messageParts: List<MessagePart>,
    openThinkingParts: List<MessagePart>,
    position: ThinkingMergePosition,
): List<MessagePart> {
    // Only non-blank Thinking parts whose exact text the message lacks are kept; other part types
    // are dropped.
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
            // indexOfFirst gives -1 when there is no Text part, so the coercion puts thinking at
            // the start. Example: [ToolUse, Text("x")] with thinking T gives [ToolUse, T,
            // Text("x")].
            val firstText = messageParts.indexOfFirst { it is MessagePart.Text }.coerceAtLeast(0)
            messageParts.take(firstText) + thinkingParts + messageParts.drop(firstText)
        }
    }
}

/**
 * Combines a history snapshot with live rows the snapshot has not absorbed yet, so tool and
 * thinking rows do not vanish when a page arrives. Local rows whose id is in the snapshot are
 * dropped, as are local rows of any other kind.
 */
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
            // A live tool row survives while any of its call ids is missing from the snapshot.
            // Example: a row for call "a" is dropped once a snapshot row carries a ToolUse or
            // ToolResult for "a".
            row.isLiveToolRow() && row.hasToolParts() -> !row.toolCallIds()
                .all { toolCallId -> toolCallId in snapshotToolCallIds }
            // A live thinking row survives unless a run of rows covers it or every text it holds
            // appears in the snapshot.
            row.isLiveThinkingRow() && row.messageId !in coveredLiveThinkingRowIds -> !row.thinkingTexts()
                .all { thinkingText -> thinkingText in snapshotThinkingTexts }
            else -> false
        }
    }
    // Rows are sorted only when some are added; otherwise the snapshot's own order is returned.
    if (missingLocalRows.isEmpty()) return snapshotRows
    // Ties on orderKey fall back to messageId, so the result order is deterministic.
    return (snapshotRows + missingLocalRows).sortedWith(
        compareBy<MessageEntity> { it.orderKey }
            .thenBy { it.messageId },
    )
}

private fun MessageEntity.hasToolParts(): Boolean =
    parts().any { part ->
        part is MessagePart.ToolUse || part is MessagePart.ToolResult
    }

/**
 * Checks the protocol id, whereas isLiveThinkingRow checks the raw messageId.
 */
private fun MessageEntity.isLiveToolRow(): Boolean =
    remoteMessageProtocolId(messageId).startsWith("live-tool-")

/**
 * Collects ids from both ToolUse and ToolResult parts.
 */
private fun MessageEntity.toolCallIds(): Set<String> =
    parts().mapNotNullTo(mutableSetOf()) { part ->
        when (part) {
            is MessagePart.ToolUse -> part.id
            is MessagePart.ToolResult -> part.toolUseId
            else -> null
        }
    }

/**
 * A live thinking row must also hold non-blank thinking text.
 */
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
    // Covers text that one snapshot thinking entry holds whole but that arrived split over several
    // consecutive live rows.
    if (snapshotThinkingTexts.isEmpty()) return emptySet()
    val localThinkingRows = filter { it.isLiveThinkingRow() }
        .sortedWith(compareBy<MessageEntity> { it.orderKey }.thenBy { it.messageId })
    if (localThinkingRows.isEmpty()) return emptySet()
    val covered = mutableSetOf<String>()
    // Example: rows "ab", "cd", "x" with snapshot texts {"abcd"}. From row 0, "ab" is a prefix,
    // then "abcd" matches, so rows 0 and 1 are covered. Starts at "cd" and "x" stop at once,
    // because no snapshot text begins with them.
    for (startIndex in localThinkingRows.indices) {
        var prefix = ""
        for (index in startIndex until localThinkingRows.size) {
            prefix += localThinkingRows[index].thinkingText()
            // Adding rows only lengthens the joined text, so once no snapshot text starts with it,
            // no longer run can match.
            if (snapshotThinkingTexts.none { snapshot -> snapshot.startsWith(prefix) }) break
            if (prefix in snapshotThinkingTexts) {
                covered.addAll(localThinkingRows.slice(startIndex..index).map { it.messageId })
                break
            }
        }
    }
    return covered
}

/**
 * Joins all thinking parts, blank ones included.
 */
private fun MessageEntity.thinkingText(): String =
    parts().filterIsInstance<MessagePart.Thinking>().joinToString(separator = "") { it.thinking }

/**
 * "stopping" counts as in flight even though applyEventLocked never sets it.
 */
fun isExecutionInFlight(status: String?): Boolean =
    status == "running" ||
        status == "waiting_permission" ||
        status == "waiting_user" ||
        status == "stopping"

/**
 * Example: stored 5 with incoming 4 or null is stale; equal versions are not, and a stored null
 * never is.
 */
fun projectionIsStale(currentVersion: Long?, incomingVersion: Long?): Boolean =
    currentVersion != null && (incomingVersion == null || incomingVersion < currentVersion)

/**
 * Events with no session give null, and onEvent then ignores them.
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

/**
 * ISO_INSTANT output parses back with Instant.parse, so parseActivityInstant and liveTouchBucket
 * accept it.
 */
internal fun isoNow(): String = DateTimeFormatter.ISO_INSTANT.format(Instant.now())
/**
 * Buckets by whole epoch second. Any string Instant.parse rejects, an epoch-millis number
 * included, becomes its own bucket.
 */
internal fun liveTouchBucket(updatedAt: String): String =
    runCatching { Instant.parse(updatedAt).epochSecond.toString() }.getOrDefault(updatedAt)

/**
 * Keeps local activity when it is strictly newer than a row from the host. Example: existing
 * activity "9000" against incoming "7000" returns the incoming row with activityAt and updatedAt
 * set to "9000" and the existing preview, unless that preview is null. Missing or placeholder rows
 * never override.
 */
internal fun preserveLocalActivityIfNewer(
    incoming: SessionEntity,
    existing: SessionEntity?,
): SessionEntity {
    if (existing == null || existing.isPlaceholder) return incoming
    val existingActivity = existing.activityAt ?: existing.updatedAt
    val incomingActivity = incoming.activityAt ?: incoming.updatedAt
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
 * Digits are read as epoch milliseconds, so "1500" is 1.5 s after the epoch. Anything else must be
 * an ISO instant, or Instant.parse throws.
 */
internal fun parseActivityInstant(value: String): Instant =
    value.toLongOrNull()?.let(Instant::ofEpochMilli) ?: Instant.parse(value)
