/*
 * Adapts a ConnectionManager to the ChatConnection interface by forwarding every call and exposing
 * the manager's state streams as its own. Most methods pass their arguments straight through and
 * return the manager's result unchanged. loadSession reshapes the manager's replay into a
 * ChatSessionReplay and drops the execution fields when live events have advanced. The
 * file-history calls pull the anchor message id and revision out of an RcpTurnOutput and add a
 * freshly generated UUID string. The class holds no state of its own beyond the manager reference.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.HistoryApplyMode
import com.zallaro.remote.data.ReplayToken
import com.zallaro.remote.rcp.ModelListResult
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.rcp.SessionSetModeResult
import com.zallaro.remote.rcp.SessionSetToolPermissionResult
import com.zallaro.remote.rcp.SessionSettingsResult

internal class ConnectionManagerChatConnection(
    private val manager: ConnectionManager
) : ChatConnection {
    /**
     * These properties are read from the manager once, at construction, and the manager's own
     * objects are exposed. Collectors therefore observe the manager's events directly, not copies.
     */
    override val scopedEvents = manager.scopedEvents
    override val userErrors = manager.userErrors
    override val computerConnectionStates = manager.computerConnectionStates
    override val endpointConnectionStates = manager.endpointConnectionStates
    override fun connectionStateForEndpoint(endpointId: String) = manager.connectionStateForEndpoint(endpointId)
    /**
     * When live events have advanced past the replay, the replayed executionStatus and
     * activeTurnTiming are dropped (null) so they cannot overwrite newer live state, and the
     * replay's execution state is flagged as not current.
     */
    override suspend fun loadSession(computerId: String, projectId: String, endpointId: String, sessionId: String, mode: HistoryApplyMode, replayToken: ReplayToken?): ChatSessionReplay {
        // The mode and replayToken are forwarded unchanged, so any paging or replay-dedup
        // behaviour is decided inside the manager.
        val result = manager.loadSessionReplay(computerId, projectId, endpointId, sessionId, mode, replayToken)
        // The messages, paging fields, activeActivities, latestTurnOutput and compaction markers
        // are always copied, whatever the value of liveEventsAdvanced. If result.session is null,
        // executionStatus is null even when live events have not advanced, while
        // executionStateCurrent stays true.
        return ChatSessionReplay(
            messages = result.messages,
            executionStatus = result.session?.executionStatus.takeUnless { result.liveEventsAdvanced },
            executionStateCurrent = !result.liveEventsAdvanced,
            activeTurnTiming = result.activeTurnTiming.takeUnless { result.liveEventsAdvanced },
            activeActivities = result.activeActivities,
            hasMore = result.hasMore,
            beforeMessageId = result.beforeMessageId,
            latestTurnOutput = result.latestTurnOutput,
            compactionMarkers = result.compactionMarkers
        )
    }

    override suspend fun fileHistoryDiff(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        anchorMessageId: String,
        path: String
    ) = manager.fileHistoryDiff(computerId, projectId, endpointId, sessionId, anchorMessageId, path)

    /**
     * Each call generates a new random UUID string and passes it with output.anchorMessageId and
     * output.revision. Calling this twice with the same output therefore sends two different ids.
     */
    override suspend fun rewindFileHistory(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        output: com.zallaro.remote.rcp.RcpTurnOutput
    ) = manager.rewindFileHistory(
        computerId,
        projectId,
        endpointId,
        sessionId,
        output.anchorMessageId,
        java.util.UUID.randomUUID().toString(),
        output.revision
    )

    /**
     * This mirrors rewindFileHistory: it generates a fresh UUID on every call and forwards the
     * same anchor message id and revision taken from the output.
     */
    override suspend fun reapplyFileHistory(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        output: com.zallaro.remote.rcp.RcpTurnOutput
    ) = manager.reapplyFileHistory(
        computerId,
        projectId,
        endpointId,
        sessionId,
        output.anchorMessageId,
        java.util.UUID.randomUUID().toString(),
        output.revision
    )
    /**
     * ChatHistoryPage is built positionally from messages, hasMore, beforeMessageId and
     * compactionMarkers. That argument order must keep matching the constructor's parameter order.
     */
    override suspend fun loadOlderMessages(computerId: String, projectId: String, endpointId: String, sessionId: String, beforeMessageId: String): ChatHistoryPage {
        val result = manager.loadOlderMessages(computerId, projectId, endpointId, sessionId, beforeMessageId)
        return ChatHistoryPage(result.messages, result.hasMore, result.beforeMessageId, result.compactionMarkers)
    }
    /**
     * The endpoint-scoped submit and the attachment overloads below all call manager.submit and
     * return the String it produces. The overloads differ only in whether computerId and projectId
     * are supplied.
     */
    override suspend fun submit(endpointId: String, sessionId: String, text: String, clientMessageId: String): String = manager.submit(endpointId, sessionId, text, clientMessageId)
    override suspend fun submitWithAttachments(endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): String =
        manager.submit(endpointId, sessionId, text, clientMessageId, attachments)
    override suspend fun submitWithAttachments(computerId: String, projectId: String, endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): String =
        manager.submit(computerId, projectId, endpointId, sessionId, text, clientMessageId, attachments)
    /**
     * This check is a plain, non-suspending call, so callers can query steer support before
     * launching a steer.
     */
    override fun supportsSessionSteer(computerId: String, endpointId: String): Boolean = manager.supportsSessionSteer(computerId, endpointId)
    /**
     * Both steer overloads return the manager's Boolean unchanged, one scoped by endpoint only and
     * one adding computer and project.
     */
    override suspend fun steer(endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): Boolean =
        manager.steer(endpointId, sessionId, text, clientMessageId, attachments)
    override suspend fun steer(computerId: String, projectId: String, endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): Boolean =
        manager.steer(computerId, projectId, endpointId, sessionId, text, clientMessageId, attachments)
    /**
     * These block-bodied overrides return Unit, so any value the manager call produces is not
     * passed back to the caller.
     */
    override suspend fun resolvePermission(endpointId: String, sessionId: String, requestId: String, decision: String, remember: Boolean) { manager.resolvePermission(endpointId, sessionId, requestId, decision, remember) }
    override suspend fun cancelRun(endpointId: String, sessionId: String) { manager.cancelRun(endpointId, sessionId) }
    override suspend fun cancelActivity(endpointId: String, sessionId: String, activityId: String, kind: String) {
        manager.cancelActivity(endpointId, sessionId, activityId, kind)
    }
    override suspend fun sessionSettings(computerId: String, projectId: String, endpointId: String, sessionId: String): SessionSettingsResult = manager.sessionSettings(computerId, projectId, endpointId, sessionId)
    override suspend fun modelList(computerId: String, projectId: String, endpointId: String, sessionId: String): ModelListResult = manager.modelList(computerId, projectId, endpointId, sessionId)
    /**
     * The only difference from modelList is the trailing true argument handed to
     * manager.modelList.
     */
    override suspend fun refreshModelList(computerId: String, projectId: String, endpointId: String, sessionId: String): ModelListResult = manager.modelList(computerId, projectId, endpointId, sessionId, true)
    override suspend fun setToolPermission(computerId: String, projectId: String, endpointId: String, sessionId: String, toolApprovalMode: String): SessionSetToolPermissionResult =
        manager.setToolPermission(computerId, projectId, endpointId, sessionId, toolApprovalMode)
    /**
     * The model, reasoning-effort and service-tier setters return Unit and discard anything the
     * manager returns. Only setToolPermission and setSessionMode hand a result back.
     */
    override suspend fun setSessionModel(computerId: String, projectId: String, endpointId: String, sessionId: String, providerId: String, modelId: String) { manager.setSessionModel(computerId, projectId, endpointId, sessionId, providerId, modelId) }
    override suspend fun setReasoningEffort(computerId: String, projectId: String, endpointId: String, sessionId: String, modelId: String, effort: String) { manager.setReasoningEffort(computerId, projectId, endpointId, sessionId, modelId, effort) }
    override suspend fun setServiceTier(computerId: String, projectId: String, endpointId: String, sessionId: String, modelId: String, serviceTier: String) { manager.setServiceTier(computerId, projectId, endpointId, sessionId, modelId, serviceTier) }
    override suspend fun setSessionMode(computerId: String, projectId: String, endpointId: String, sessionId: String, mode: String, goalObjective: String): SessionSetModeResult =
        manager.setSessionMode(computerId, projectId, endpointId, sessionId, mode, goalObjective)
    /**
     * Answers map each key to a list of strings and reach the manager untouched. cancelAsk below
     * needs only the askId.
     */
    override suspend fun answerAsk(endpointId: String, sessionId: String, askId: String, answers: Map<String, List<String>>) { manager.answerAsk(endpointId, sessionId, askId, answers) }
    override suspend fun cancelAsk(endpointId: String, sessionId: String, askId: String) { manager.cancelAsk(endpointId, sessionId, askId) }
}
