package com.zallaro.remote.rcp

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json

class RcpClient(
    private val v2Json: Json,
    private val newSessionAttachmentRefs: ConcurrentHashMap<String, RemoteAttachmentRef>,
) {
    suspend fun sessionCreateAndSubmit(
        message: String,
        workspaceRootHash: String? = null,
        endpointId: String,
        projectId: String? = null,
        clientMessageId: String? = null,
        currentModeId: String? = null,
        goalObjective: String? = null,
        selectedProviderId: String? = null,
        selectedModelId: String? = null,
        reasoningEffort: String? = null,
        toolApprovalMode: String? = null,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SessionCreateAndSubmitResult {
        // Attachments on a new session are keyed by the client message id.
        val target = if (attachments.isNotEmpty()) {
            // A null or empty clientMessageId fails here, before any upload, but only when
            // attachments are present.
            val id = clientMessageId?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("clientMessageId is required for new-session attachments")
            CreateSessionAttachmentTarget(id, endpointId, projectId, workspaceRootHash)
        } else null
        val cacheKeys = mutableListOf<String>()
        val refs = mutableListOf<RemoteAttachmentRef>()
        if (target != null) {
            // Reuse refs already uploaded for this new-session attempt.
            for (a in attachments) {
                val key = newSessionAttachmentCacheKey(target, a)
                cacheKeys.add(key)
                // Each ref is cached as soon as its own upload succeeds, so if a later attachment
                // fails, a retry uploads only the ones still missing.
                val ref = newSessionAttachmentRefs[key] ?: uploadAttachment(target, a).also { newSessionAttachmentRefs[key] = it }
                refs.add(ref)
            }
        }
        // The request is bounded; a null result means its outcome is unknown.
        val result = try {
            // Waits at most 15_000 ms for the request; a timeout yields null rather than throwing,
            // which the null check below handles.
            withTimeoutOrNull(CREATE_AND_SUBMIT_TIMEOUT_MS) {
                sessionCreateAndSubmitDecoded(
                    message = message,
                    endpointId = endpointId,
                    projectId = projectId,
                    workspaceRootHash = workspaceRootHash,
                    clientMessageId = clientMessageId,
                    currentModeId = currentModeId,
                    goalObjective = goalObjective,
                    selectedProviderId = selectedProviderId,
                    selectedModelId = selectedModelId,
                    reasoningEffort = reasoningEffort,
                    toolApprovalMode = toolApprovalMode,
                    attachmentRefs = refs,
                )
            }
        } catch (error: Throwable) {
            // The server refused the uploaded attachments: drop the cached refs
            // so a retry uploads them again.
            val bridgeRefusal = error is RcpRequestException &&
                "attachment upload is unavailable or incomplete" in (error.message ?: "")
            if (bridgeRefusal) {
                // Only this call's keys are dropped. Any other failure keeps the cached refs so a
                // retry can reuse them.
                for (key in cacheKeys) newSessionAttachmentRefs.remove(key)
            }
            throw error
        }
        if (result == null) {
            // The outcome is unknown; treat the connection as lost.
            val timeoutError = IllegalStateException("session.create_and_submit timed out; result unknown")
            // The timeout error is passed on here and also thrown below, so the caller sees the
            // same exception.
            markDisconnected(timeoutError, 1001, "Session creation timed out")
            throw timeoutError
        }
        // The created session now owns these refs.
        for (key in cacheKeys) newSessionAttachmentRefs.remove(key)
        return result
    }

    suspend fun submit(
        sessionId: String,
        message: String,
        clientMessageId: String? = null,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SubmitResult {
        // Uploads run one after another; the first failure propagates as-is and submit is never
        // sent.
        val refs = attachments.map { uploadAttachment(sessionId, it) }
        val payload = v2Json.encodeToJsonElement(
            SubmitParams.serializer(),
            SubmitParams(sessionId, message, clientMessageId, refs),
        )
        return decode(SubmitResult.serializer(), send("submit", payload))
    }

    // ── Steer ────────────────────────────────────────────────────

    /**
     * Steer an active turn (`session.steer`). Attachments are uploaded first,
     * one after another, as in [submit]; their refs are sent with the request.
     */
    suspend fun steer(
        sessionId: String,
        message: String,
        clientMessageId: String?,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SessionSteerResult {
        // Upload failures other than cancellation or an unknown session are
        // wrapped in `RcpSteerPreDispatchException`, since the steer was not sent.
        val refs = mutableListOf<RemoteAttachmentRef>()
        try {
            for (attachment in attachments) {
                refs += uploadAttachment(sessionId, attachment)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (e: RcpUnknownSessionException) {
            throw e
        } catch (throwable: Throwable) {
            throw RcpSteerPreDispatchException(throwable)
        }

        val payload = v2Json.encodeToJsonElement(
            SessionSteerParams.serializer(),
            SessionSteerParams(sessionId, message, clientMessageId, refs),
        )
        return decode(SessionSteerResult.serializer(), send(METHOD_SESSION_STEER, payload))
    }

    /**
     * Passes exactly one of the session id and the new-session target; the other is null.
     */
    private suspend fun uploadAttachment(sessionId: String, attachment: OutgoingAttachment): RemoteAttachmentRef =
        uploadAttachment(sessionId, null, attachment)

    private suspend fun uploadAttachment(
        createSession: CreateSessionAttachmentTarget,
        attachment: OutgoingAttachment,
    ): RemoteAttachmentRef =
        uploadAttachment(null, createSession, attachment)

}
  const val METHOD_SESSION_STEER = "session.steer"
  // Upper bound on the create-and-submit wait.
  const val CREATE_AND_SUBMIT_TIMEOUT_MS = 15_000L
