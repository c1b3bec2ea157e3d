package com.zallaro.remote.rcp

import android.util.Base64
import java.security.MessageDigest
import kotlinx.serialization.json.encodeToJsonElement

class RcpClient {

    // Uploads the attachment in base64 chunks; each chunk must be acknowledged with its end offset.
    private suspend fun uploadAttachment(
        sessionId: String?,
        createSession: CreateSessionAttachmentTarget?,
        attachment: OutgoingAttachment
    ): RemoteAttachmentRef {
        // Empty data is rejected here because the loop would never run and no uploadId would ever
        // be set for the returned reference.
        require(attachment.data.isNotEmpty()) { "Attachment must not be empty" }
        // 20971520 bytes is 20 MiB.
        require(attachment.data.size <= 20971520) { "Attachment exceeds 20 MB" }
        var uploadId: String? = null
        var offset = 0
        while (offset < attachment.data.size) {
            // 196608 bytes is a multiple of 3, so every non-final chunk encodes to exactly 262144
            // base64 characters with no padding. For example, 500000 bytes go out as offsets 0,
            // 196608 and 393216, and only the third chunk is final.
            val end = minOf(offset + 196608, attachment.data.size)
            val chunk = attachment.data.copyOfRange(offset, end)
            val result = decode(
                AttachmentUploadResult.serializer(),
                send(
                    "attachment.upload",
                    v2Json.encodeToJsonElement(
                        AttachmentUploadParams(
                            sessionId = sessionId,
                            createSession = createSession,
                            uploadId = uploadId,
                            name = attachment.name,
                            mediaType = attachment.mediaType,
                            size = attachment.data.size.toLong(),
                            offset = offset.toLong(),
                            dataBase64 = Base64.encodeToString(chunk, Base64.NO_WRAP),
                            final = end == attachment.data.size
                        )
                    )
                )
            )
            // The server must report the next expected offset as this chunk's end. Any other value
            // aborts the upload instead of skipping or resending data.
            if (result.nextOffset != end) {
                throw IllegalStateException("Attachment upload offset mismatch")
            }
            // The first request sends a null uploadId, and each later chunk reuses the id from the
            // previous reply.
            uploadId = result.uploadId
            // The last chunk must also be marked complete, or the upload fails.
            if (end == attachment.data.size && !result.complete) {
                throw IllegalStateException("Attachment upload incomplete")
            }
            offset = end
        }
        // The loop always runs at least once, so uploadId has been assigned from a reply.
        return RemoteAttachmentRef(
            uploadId = checkNotNull(uploadId),
            name = attachment.name,
            mediaType = attachment.mediaType,
            size = attachment.data.size.toLong()
        )
    }

    private fun newSessionAttachmentCacheKey(
        target: CreateSessionAttachmentTarget,
        attachment: OutgoingAttachment
    ): String {
        // The digest is lowercase hex, 64 characters.
        val dataDigest = MessageDigest.getInstance("SHA-256")
            .digest(attachment.data)
            .joinToString("") { "%02x".format(it) }
        // NUL-joining keeps adjacent fields from running together. A null id and an empty id
        // produce the same key.
        return listOf(
            target.clientMessageId,
            target.endpointId.orEmpty(),
            target.projectId.orEmpty(),
            target.workspaceRootHash.orEmpty(),
            attachment.name,
            attachment.mediaType,
            attachment.data.size.toString(),
            dataDigest
        ).joinToString("\u0000")
    }

    // ===== Typed RPC Methods =====

    suspend fun permissionResponse(sessionId: String, requestId: String, decision: String, remember: Boolean): PermissionResponseResult {
        val params = v2Json.encodeToJsonElement(
            PermissionResponseParams(sessionId, requestId, decision, remember)
        )
        return decode(PermissionResponseResult.serializer(), send("permission_response", params))
    }

    suspend fun askResponse(sessionId: String, askId: String, answers: Map<String, List<String>>): AskResponseResult {
        val params = v2Json.encodeToJsonElement(
            AskResponseParams(sessionId, askId, answers)
        )
        return decode(AskResponseResult.serializer(), send("ask_response", params))
    }

    suspend fun askCancel(sessionId: String, askId: String): AskCancelResult {
        val params = v2Json.encodeToJsonElement(
            AskCancelParams(sessionId, askId)
        )
        return decode(AskCancelResult.serializer(), send("ask_cancel", params))
    }

    suspend fun cancel(sessionId: String): SessionCancelResult {
        val params = v2Json.encodeToJsonElement(
            SessionCancelParams(sessionId)
        )
        return decode(SessionCancelResult.serializer(), send("session.cancel", params))
    }

    suspend fun cancelActivity(sessionId: String, activityId: String, kind: String): ActivityCancelResult {
        val params = v2Json.encodeToJsonElement(
            ActivityCancelParams(sessionId, activityId, kind)
        )
        return decode(ActivityCancelResult.serializer(), send("activity.cancel", params))
    }

    suspend fun sessionSettings(sessionId: String): SessionSettingsResult {
        val params = v2Json.encodeToJsonElement(
            SessionSettingsParams(sessionId)
        )
        return decode(SessionSettingsResult.serializer(), send("session.settings", params))
    }

    suspend fun modelList(sessionId: String, refresh: Boolean = false): ModelListResult {
        val params = v2Json.encodeToJsonElement(
            ModelListParams(sessionId = sessionId, refresh = refresh)
        )
        return decode(ModelListResult.serializer(), send("model.list", params))
    }

    /**
     * This uses the same method as modelList but identifies the target by project, endpoint and
     * workspace instead of a session.
     */
    suspend fun modelListForProject(
        projectId: String,
        endpointId: String,
        workspaceRootHash: String,
        refresh: Boolean = false
    ): ModelListResult {
        val params = v2Json.encodeToJsonElement(
            ModelListParams(
                projectId = projectId,
                endpointId = endpointId,
                workspaceRootHash = workspaceRootHash,
                refresh = refresh
            )
        )
        return decode(ModelListResult.serializer(), send("model.list", params))
    }

}
