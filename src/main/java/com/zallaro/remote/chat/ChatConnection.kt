/*
 * Defines the boundary between chat code and a remote connection. Observable flows report scoped
 * events, connection states per endpoint and per computer, and user errors. Suspend calls load
 * session history, change model and session settings, work on file history, send or steer
 * messages, answer permission and ask requests, and cancel work. Loading and settings calls
 * address a session by computer, project, endpoint and session id, while submit, permission, ask
 * and cancel calls take only endpoint and session. Several members have defaults that forward to a
 * simpler overload, return false or throw IllegalStateException, so a minimal implementation can
 * leave them out.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionState
import com.zallaro.remote.data.HistoryApplyMode
import com.zallaro.remote.data.RemoteConnectionEvent
import com.zallaro.remote.data.RemoteUserError
import com.zallaro.remote.data.ReplayToken
import com.zallaro.remote.rcp.FileHistoryDiffResult
import com.zallaro.remote.rcp.ModelListResult
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.rcp.RcpFileHistoryMutationResult
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.rcp.SessionSetModeResult
import com.zallaro.remote.rcp.SessionSetToolPermissionResult
import com.zallaro.remote.rcp.SessionSettingsResult
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

interface ChatConnection {
    /**
     * Hot stream of scoped events; collectors receive only what is emitted while they are
     * subscribed, beyond any replay the implementation configures.
     */
    val scopedEvents: SharedFlow<RemoteConnectionEvent>
    /**
     * Current state per endpoint id; as a StateFlow it always holds a value, so a new collector
     * gets the latest map at once.
     */
    val endpointConnectionStates: StateFlow<Map<String, ConnectionState>>
    /**
     * Same as above, keyed by computer id.
     */
    val computerConnectionStates: StateFlow<Map<String, ConnectionState>>
    val userErrors: SharedFlow<RemoteUserError>

    /**
     * Non-suspending read of one endpoint's state, usable outside a coroutine or flow collector.
     */
    fun connectionStateForEndpoint(endpointId: String): ConnectionState

    suspend fun loadSession(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        mode: HistoryApplyMode,
        replayToken: ReplayToken? = null,
    ): ChatSessionReplay

    /**
     * Pages backward from beforeMessageId; hasMore on the result tells whether another, earlier
     * page exists.
     */
    suspend fun loadOlderMessages(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        beforeMessageId: String,
    ): ChatHistoryPage

    suspend fun modelList(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
    ): ModelListResult

    /**
     * Defaults to a plain modelList call, so a refresh differs only where an implementation
     * overrides it.
     */
    suspend fun refreshModelList(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
    ): ModelListResult = modelList(computerId, projectId, endpointId, sessionId)

    suspend fun setSessionModel(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        providerId: String,
        modelId: String,
    )

    suspend fun setReasoningEffort(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        modelId: String,
        effort: String,
    )

    suspend fun setServiceTier(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        modelId: String,
        serviceTier: String,
    )

    suspend fun sessionSettings(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
    ): SessionSettingsResult

    suspend fun setSessionMode(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        mode: String,
        goalObjective: String,
    ): SessionSetModeResult

    suspend fun setToolPermission(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        toolApprovalMode: String,
    ): SessionSetToolPermissionResult

    /**
     * Default throws IllegalStateException, as do rewind and reapply below, so callers must expect
     * it on implementations without file history.
     */
    suspend fun fileHistoryDiff(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        anchorMessageId: String,
        path: String,
    ): FileHistoryDiffResult = throw IllegalStateException("file_history.diff unavailable")

    suspend fun rewindFileHistory(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        output: RcpTurnOutput,
    ): RcpFileHistoryMutationResult = throw IllegalStateException("file_history.rewind unavailable")

    suspend fun reapplyFileHistory(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        output: RcpTurnOutput,
    ): RcpFileHistoryMutationResult = throw IllegalStateException("file_history.reapply unavailable")

    suspend fun submit(
        endpointId: String,
        sessionId: String,
        text: String,
        clientMessageId: String,
    ): String

    /**
     * Default drops the attachments and calls submit, so only the text is sent unless overridden.
     */
    suspend fun submitWithAttachments(
        endpointId: String,
        sessionId: String,
        text: String,
        clientMessageId: String,
        attachments: List<OutgoingAttachment>,
    ): String = submit(endpointId, sessionId, text, clientMessageId)

    /**
     * Default discards computerId and projectId; on a bare implementation a call with two images
     * ends as submit with just the text.
     */
    suspend fun submitWithAttachments(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        text: String,
        clientMessageId: String,
        attachments: List<OutgoingAttachment>,
    ): String = submitWithAttachments(endpointId, sessionId, text, clientMessageId, attachments)

    /**
     * Defaults to false, matching steer's default of doing nothing and returning false.
     */
    fun supportsSessionSteer(computerId: String, endpointId: String): Boolean = false

    suspend fun steer(
        endpointId: String,
        sessionId: String,
        text: String,
        clientMessageId: String,
        attachments: List<OutgoingAttachment>,
    ): Boolean = false

    /**
     * Forwards without computerId and projectId to the shorter steer overload.
     */
    suspend fun steer(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        text: String,
        clientMessageId: String,
        attachments: List<OutgoingAttachment>,
    ): Boolean = steer(endpointId, sessionId, text, clientMessageId, attachments)

    suspend fun resolvePermission(
        endpointId: String,
        sessionId: String,
        requestId: String,
        decision: String,
        remember: Boolean,
    )

    /**
     * answers maps each key to a list, so one key can carry several values.
     */
    suspend fun answerAsk(
        endpointId: String,
        sessionId: String,
        askId: String,
        answers: Map<String, List<String>>,
    )

    suspend fun cancelAsk(
        endpointId: String,
        sessionId: String,
        askId: String,
    )

    suspend fun cancelActivity(
        endpointId: String,
        sessionId: String,
        activityId: String,
        kind: String,
    )

    /**
     * Takes no run or activity id, unlike cancelActivity, only the endpoint and session.
     */
    suspend fun cancelRun(
        endpointId: String,
        sessionId: String,
    )
}
