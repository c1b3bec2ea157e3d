package com.zallaro.remote.rcp

/**
 * RCP events pushed from the Host to the Client.
 */
sealed class RcpEvent {
    /** Connection established.  */
    data object Connected : RcpEvent()

    /** Connection lost.  */
    data object Disconnected : RcpEvent()

    /** A user message was recorded.  */
    data class MessageUser(
        val message: MessageSnapshot,
        /** Whole-turn timing boundaries supplied by the host, if any. */
        val activeTurnTiming: RcpActiveTurnTiming? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** One Host-approved output generated during a top-level AI run. */
    data class RunOutput(
        val output: RcpTurnOutput,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Run started. */
    data class RunStarted(
        val runId: String,
        val activeTurnTiming: RcpActiveTurnTiming? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Run ended. */
    data class RunEnded(
        val runId: String,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Streaming text delta.  */
    data class TextDelta(
        val messageId: String,
        val delta: String,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Streaming thinking-content delta.  */
    data class ThinkingDelta(
        val delta: String,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Tool call started.  */
    data class ToolStarted(
        val callId: String,
        val toolName: String,
        val toolInput: String?,
        val display: RcpToolDisplayProjection? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Tool call completed.  */
    data class ToolCompleted(
        val callId: String,
        val toolName: String,
        val result: String?,
        val display: RcpToolDisplayProjection? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Tool call failed.  */
    data class ToolFailed(
        val callId: String,
        val toolName: String,
        val error: String?,
        val display: RcpToolDisplayProjection? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Host-owned workflow projection started. */
    data class WorkflowStarted(
        val run: RcpWorkflowRunRecord,
        val sessionId: String? = null
    ) : RcpEvent()

    /** A complete Host-owned workflow progress snapshot for the active projection. */
    data class WorkflowUpdated(
        val snapshot: RcpWorkflowProgressSnapshot,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Terminal workflow notification. */
    data class WorkflowCompleted(
        val workflowRunId: String,
        val status: String,
        val completedAt: String? = null,
        val error: RcpWorkflowErrorPayload? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** A pending `AskUser` interaction belonging to the active RCP session. */
    data class AskRequested(
        val askId: String,
        val questions: List<AskQuestion>,
        val sessionId: String? = null
    ) : RcpEvent()

    /** The active session's pending `AskUser` interaction ended without an answer. */
    data class AskCancelled(
        val askId: String,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Additive session projection metadata. */
    data class Compaction(
        val reason: String? = null,
        val markerId: String? = null,
        val anchorMessageId: String? = null,
        val createdAt: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** A pending steer was inserted into the active AI/tool turn. */
    data class SteerInserted(
        val messageId: String,
        val steerCount: Int,
        val clientMessageId: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** A provider/profile revision changed on the Host. */
    data class ProviderSettingsUpdated(
        val revision: Long,
        val providerId: String? = null
    ) : RcpEvent()

    /** Host-projected compact summary for one session in the Computer/Project/Endpoint scope. */
    data class SessionProjectionUpdated(
        val projectionVersion: Long,
        val computerId: String,
        val projectId: String? = null,
        val endpointId: String,
        val session: SessionSummary
    ) : RcpEvent()

    /** Session metadata update. */
    data class SessionUpdated(
        val title: String? = null,
        val updatedAt: String? = null,
        val lifecycle: String? = null,
        val currentModeId: String? = null,
        val toolApprovalMode: String? = null,
        val selectedProviderId: String? = null,
        val selectedModelId: String? = null,
        val reasoningEffort: String? = null,
        val serviceTier: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Full snapshot of the sessions visible in a single Host projection scope. */
    data class SessionProjectionSnapshot(
        val projectionVersion: Long,
        val computerId: String,
        val projectId: String? = null,
        val endpointId: String,
        val sessions: List<SessionSummary>
    ) : RcpEvent()

    /** Active session reported by the Host. */
    data class SessionActive(
        val activeSessionId: String?
    ) : RcpEvent()

    /** File artefact available.  */
    data class FileAvailable(
        val fileId: String,
        val mediaType: String,
        val size: Long,
        val messageId: String? = null,
        val name: String? = null,
        val version: String? = null,
        val displayWidth: Int? = null,
        val displayHeight: Int? = null,
        val companion: RcpCompanionRelation? = null,
        val sessionId: String? = null
    ) : RcpEvent() {
        // This check runs on every construction, including `copy()`, so no FileAvailable can hold
        // display dimensions that fail it, and consumers need not check them again. Code that
        // builds this event from Host data meets the failure at construction time, not later when
        // the dimensions are used.
        init {
            // `require` throws IllegalArgumentException when the check returns false. The message
            // lambda is only evaluated on that failure path, so it costs nothing for valid events.
            // Width and height go through one combined check, not two separate ones, because
            // whether one is acceptable depends on the other.
            require(hasValidRcpDisplayGeometry(displayWidth, displayHeight)) {
                "displayWidth and displayHeight must be positive integers and appear together"
            }
        }
    }

    /** Authoritative revision for one file-only undo lineage. */
    data class FileHistoryUpdated(
        val anchorMessageId: String,
        val revision: Long,
        val undoState: RcpFileUndoState? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Structured permission request that must be answered by the Host. */
    data class PermissionRequested(
        val requestId: String,
        val toolName: String,
        val toolInput: String?,
        val reason: String?,
        val options: List<PermissionOption> = defaultPermissionOptions(),
        val sessionId: String? = null
    ) : RcpEvent()

    /** Terminal Host result for a structured permission request. */
    data class PermissionResolved(
        val requestId: String,
        val decision: String,
        val remember: Boolean? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Error reported by the Host.  */
    data class Error(
        val code: Int,
        val message: String,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Host is closing.  */
    data class HostClosing(
        val reason: String? = null
    ) : RcpEvent()

    /** A top-level AI/tool activity is in progress. */
    data class ActivityStarted(
        val kind: String,
        val activityId: String,
        val label: String? = null,
        val agentName: String? = null,
        val taskTitle: String? = null,
        val taskId: String? = null,
        val modelLabel: String? = null,
        val externalAgentType: String? = null,
        val startedAt: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** Live progress for a previously started activity. */
    data class ActivityUpdated(
        val kind: String,
        val activityId: String,
        val label: String? = null,
        val contentDelta: String? = null,
        val status: String? = null,
        val agentName: String? = null,
        val taskTitle: String? = null,
        val taskId: String? = null,
        val modelLabel: String? = null,
        val externalAgentType: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()

    /** A top-level AI/tool activity ended. */
    data class ActivityEnded(
        val activityId: String,
        val status: String? = null,
        val label: String? = null,
        val agentName: String? = null,
        val taskTitle: String? = null,
        val taskId: String? = null,
        val content: String? = null,
        val modelLabel: String? = null,
        val externalAgentType: String? = null,
        val endedAt: String? = null,
        val sessionId: String? = null
    ) : RcpEvent()
}
