package com.zallaro.remote.rcp

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Decoder settings for nested payloads: ignoreUnknownKeys lets payloads carry fields this client
 * does not model, and explicitNulls = false lets absent nullable fields decode as null.
 */
class RcpClient(
    private val v2Json: Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    },
) {
    // Volatile only makes each write visible to other threads; a read followed by a write is still
    // not atomic.
    @Volatile
    private var state: ConnectionState = ConnectionState.DISCONNECTED

    // ── Protocol dispatch ────────────────────────────────────────────────────

    private fun parseEvent(method: String, params: JsonElement?): RcpEvent? {
        // jsonObject throws when params is an array or primitive. Null params leave obj null, and
        // most branches then still emit an event built from defaults.
        val obj = params?.jsonObject
        // content turns a JSON null into the text "null", not a Kotlin null; the contentOrNull
        // reads below do return null for it.
        val sessionId = obj?.get("sessionId")?.jsonPrimitive?.content
        return when (method) {
            "event/run:started" -> RcpEvent.RunStarted(
                obj?.get("runId")?.jsonPrimitive?.content ?: "",
                obj?.get("activeTurnTiming")?.let { decodeActiveTurnTiming(it) },
                sessionId,
            )

            "event/session:updated" -> RcpEvent.SessionUpdated(
                obj?.get("title")?.jsonPrimitive?.content,
                obj?.get("updatedAt")?.jsonPrimitive?.content,
                obj?.get("lifecycle")?.jsonPrimitive?.content,
                obj?.get("currentModeId")?.jsonPrimitive?.content,
                obj?.get("toolApprovalMode")?.jsonPrimitive?.content,
                obj?.get("selectedProviderId")?.jsonPrimitive?.content,
                obj?.get("selectedModelId")?.jsonPrimitive?.content,
                obj?.get("reasoningEffort")?.jsonPrimitive?.content,
                obj?.get("serviceTier")?.jsonPrimitive?.content,
                sessionId,
            )

            "event/permission:requested" -> RcpEvent.PermissionRequested(
                obj?.get("requestId")?.jsonPrimitive?.content ?: "",
                obj?.get("toolName")?.jsonPrimitive?.content ?: "",
                obj?.get("toolInput")?.jsonPrimitive?.content,
                obj?.get("reason")?.jsonPrimitive?.content,
                decodePermissionOptions(obj?.get("options")),
                sessionId,
            )

            "event/session.projection:updated" -> {
                // A missing session drops the event, but a missing computerId or endpointId
                // throws, so the two cases reach the caller differently.
                if (obj == null) return null
                val session = obj["session"] ?: return null
                // A missing or non-integer version becomes 0, not a dropped event.
                val projectionVersion = obj["projectionVersion"]?.jsonPrimitive?.longOrNull ?: 0L
                val computerId = obj["computerId"]?.jsonPrimitive?.content
                    ?: error("projection computerId is required")
                val projectId = obj["projectId"]?.jsonPrimitive?.contentOrNull
                val endpointId = obj["endpointId"]?.jsonPrimitive?.content
                    ?: error("projection endpointId is required")
                // Not wrapped in runCatching: a malformed session propagates the decode exception.
                val summary = v2Json.decodeFromJsonElement(SessionSummary.serializer(), session)
                RcpEvent.SessionProjectionUpdated(projectionVersion, computerId, projectId, endpointId, summary)
            }

            "event/compaction" -> RcpEvent.Compaction(
                obj?.get("reason")?.jsonPrimitive?.contentOrNull,
                obj?.get("id")?.jsonPrimitive?.contentOrNull,
                obj?.get("anchorMessageId")?.jsonPrimitive?.contentOrNull,
                obj?.get("createdAt")?.jsonPrimitive?.contentOrNull,
                sessionId,
            )

            "event/thinking:delta" -> RcpEvent.ThinkingDelta(
                obj?.get("delta")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/run:output" -> {
                // A missing output drops the event; a malformed one throws.
                val output = obj?.get("output") ?: return null
                RcpEvent.RunOutput(v2Json.decodeFromJsonElement(RcpTurnOutput.serializer(), output), sessionId)
            }

            "event/permission:resolved" -> RcpEvent.PermissionResolved(
                obj?.get("requestId")?.jsonPrimitive?.content ?: "",
                obj?.get("decision")?.jsonPrimitive?.content ?: "",
                obj?.get("remember")?.jsonPrimitive?.booleanOrNull,
                sessionId,
            )

            "event/activity:updated" -> {
                // kind is read before the null check; a missing kind becomes "", while a missing
                // id drops the event.
                val kind = obj?.get("kind")?.jsonPrimitive?.content ?: ""
                if (obj == null) return null
                val id = obj["id"]?.jsonPrimitive?.content ?: return null
                RcpEvent.ActivityUpdated(
                    kind,
                    id,
                    obj["label"]?.jsonPrimitive?.contentOrNull,
                    obj["contentDelta"]?.jsonPrimitive?.contentOrNull,
                    obj["status"]?.jsonPrimitive?.contentOrNull,
                    obj["agentName"]?.jsonPrimitive?.contentOrNull,
                    obj["taskTitle"]?.jsonPrimitive?.contentOrNull,
                    obj["taskId"]?.jsonPrimitive?.contentOrNull,
                    obj["modelLabel"]?.jsonPrimitive?.contentOrNull,
                    obj["externalAgentType"]?.jsonPrimitive?.contentOrNull,
                    sessionId,
                )
            }

            "event/error" -> RcpEvent.Error(
                obj?.get("code")?.jsonPrimitive?.int ?: -1,
                obj?.get("message")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/session:active" -> RcpEvent.SessionActive(
                obj?.get("sessionId")?.jsonPrimitive?.contentOrNull,
            )

            "event/workflow:updated" -> {
                val element = obj?.get("snapshot") ?: return null
                // A malformed snapshot drops this event instead of throwing, unlike the projection
                // branches.
                val snapshot = runCatching {
                    v2Json.decodeFromJsonElement(RcpWorkflowProgressSnapshot.serializer(), element)
                }.getOrNull() ?: return null
                RcpEvent.WorkflowUpdated(snapshot, sessionId)
            }

            "event/host:closing" -> RcpEvent.HostClosing(
                obj?.get("reason")?.jsonPrimitive?.contentOrNull,
            )

            "event/session.projection:snapshot" -> {
                if (obj == null) return null
                val sessions = obj["sessions"] ?: return null
                val projectionVersion = obj["projectionVersion"]?.jsonPrimitive?.longOrNull ?: 0L
                val computerId = obj["computerId"]?.jsonPrimitive?.content
                    ?: error("projection computerId is required")
                val projectId = obj["projectId"]?.jsonPrimitive?.contentOrNull
                val endpointId = obj["endpointId"]?.jsonPrimitive?.content
                    ?: error("projection endpointId is required")
                // A malformed list throws, failing the whole snapshot, not one entry.
                val list = v2Json.decodeFromJsonElement(ListSerializer(SessionSummary.serializer()), sessions)
                RcpEvent.SessionProjectionSnapshot(projectionVersion, computerId, projectId, endpointId, list)
            }

            "event/run:ended" -> RcpEvent.RunEnded(
                obj?.get("runId")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/steer:inserted" -> {
                if (obj == null) return null
                val messageId = obj["messageId"]?.jsonPrimitive?.content ?: return null
                // A missing steerCount drops the event; a non-numeric one makes int throw.
                val steerCount = obj["steerCount"]?.jsonPrimitive?.int ?: return null
                RcpEvent.SteerInserted(
                    messageId,
                    steerCount,
                    obj["clientMessageId"]?.jsonPrimitive?.content,
                    sessionId,
                )
            }

            "event/tool:failed" -> RcpEvent.ToolFailed(
                obj?.get("callId")?.jsonPrimitive?.content ?: "",
                obj?.get("toolName")?.jsonPrimitive?.content ?: "",
                obj?.get("error")?.jsonPrimitive?.content,
                obj?.get("display")?.let { decodeToolDisplay(it) },
                sessionId,
            )

            "event/file_history:updated" -> {
                if (obj == null) return null
                val anchorMessageId = obj["anchorMessageId"]?.jsonPrimitive?.content ?: return null
                // A missing or non-integer revision drops the event, so revision is never
                // defaulted.
                val revision = obj["revision"]?.jsonPrimitive?.longOrNull ?: return null
                val undoElement = obj["undoState"]
                // JSON null is checked explicitly so that it maps to no undo state instead of
                // reaching the non-nullable decoder.
                val undoState = if (undoElement == null || undoElement is JsonNull) {
                    null
                } else {
                    v2Json.decodeFromJsonElement(RcpFileUndoState.serializer(), undoElement)
                }
                RcpEvent.FileHistoryUpdated(anchorMessageId, revision, undoState, sessionId)
            }

            "event/tool:completed" -> RcpEvent.ToolCompleted(
                obj?.get("callId")?.jsonPrimitive?.content ?: "",
                obj?.get("toolName")?.jsonPrimitive?.content ?: "",
                obj?.get("result")?.jsonPrimitive?.content,
                obj?.get("display")?.let { decodeToolDisplay(it) },
                sessionId,
            )

            "event/tool:started" -> RcpEvent.ToolStarted(
                obj?.get("callId")?.jsonPrimitive?.content ?: "",
                obj?.get("toolName")?.jsonPrimitive?.content ?: "",
                obj?.get("toolInput")?.jsonPrimitive?.content,
                obj?.get("display")?.let { decodeToolDisplay(it) },
                sessionId,
            )

            "event/file:available" -> {
                if (obj == null) return null
                val mediaType = obj["mediaType"]?.jsonPrimitive?.contentOrNull
                    ?.takeUnless { it.isBlank() } ?: return null
                // A null result from the size check drops the whole event.
                val size = validRcpFileAvailableSize(obj["size"]?.jsonPrimitive?.longOrNull) ?: return null
                val widthElement = obj["displayWidth"]
                val heightElement = obj["displayHeight"]
                // Width and height must be given together or not at all
                if ((widthElement == null) != (heightElement == null)) return null
                // The return inside let leaves parseEvent. The range check keeps toInt exact: 0
                // and 2147483648 are both rejected.
                val displayWidth = widthElement?.jsonPrimitive?.longOrNull?.let {
                    if (it !in 1L..Int.MAX_VALUE.toLong()) return null
                    it.toInt()
                }
                val displayHeight = heightElement?.jsonPrimitive?.longOrNull?.let {
                    if (it !in 1L..Int.MAX_VALUE.toLong()) return null
                    it.toInt()
                }
                // A dimension that is present but not an integer (a string, a fraction, JSON null)
                // yields null above; this rejects it instead of treating it as absent.
                if (widthElement != null && displayWidth == null) return null
                if (heightElement != null && displayHeight == null) return null
                if (!hasValidRcpDisplayGeometry(displayWidth, displayHeight)) return null
                // A named file cannot carry display geometry
                if (obj["name"]?.jsonPrimitive?.contentOrNull != null && displayWidth != null) return null
                // Checked last, so any earlier geometry failure drops the event even when fileId
                // is valid.
                val fileId = obj["fileId"]?.jsonPrimitive?.contentOrNull
                    ?.takeUnless { it.isBlank() } ?: return null
                RcpEvent.FileAvailable(
                    fileId,
                    mediaType,
                    size,
                    obj["messageId"]?.jsonPrimitive?.contentOrNull,
                    obj["name"]?.jsonPrimitive?.contentOrNull,
                    obj["version"]?.jsonPrimitive?.contentOrNull,
                    displayWidth,
                    displayHeight,
                    obj["companion"]?.let { decodeCompanionRelation(it) },
                    sessionId,
                )
            }

            "event/text:delta" -> RcpEvent.TextDelta(
                obj?.get("messageId")?.jsonPrimitive?.content ?: "",
                obj?.get("delta")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/message:user" -> {
                if (obj == null) return null
                val element = obj["message"] ?: return null
                // A malformed message drops the event; activeTurnTiming is only read once the
                // message has decoded.
                val snapshot = runCatching {
                    v2Json.decodeFromJsonElement(MessageSnapshot.serializer(), element)
                }.getOrNull() ?: return null
                val timing = obj["activeTurnTiming"]?.let { decodeActiveTurnTiming(it) }
                RcpEvent.MessageUser(snapshot, timing, sessionId)
            }

            "event/ask:cancelled" -> RcpEvent.AskCancelled(
                obj?.get("askId")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/ask:requested" -> RcpEvent.AskRequested(
                obj?.get("askId")?.jsonPrimitive?.content ?: "",
                obj?.get("questions")?.let {
                    // Not guarded: a malformed questions value throws. Only an absent key falls
                    // back to an empty list.
                    v2Json.decodeFromJsonElement(ListSerializer(AskQuestion.serializer()), it)
                } ?: emptyList(),
                sessionId,
            )

            "event/workflow:completed" -> {
                if (obj == null) return null
                val workflowRunId = obj["workflowRunId"]?.jsonPrimitive?.content ?: return null
                val status = obj["status"]?.jsonPrimitive?.content ?: return null
                val completedAt = obj["completedAt"]?.jsonPrimitive?.contentOrNull
                // A malformed error payload becomes a null error, and the completion event is
                // still emitted.
                val error = obj["error"]?.let {
                    runCatching {
                        v2Json.decodeFromJsonElement(RcpWorkflowErrorPayload.serializer(), it)
                    }.getOrNull()
                }
                RcpEvent.WorkflowCompleted(workflowRunId, status, completedAt, error, sessionId)
            }

            "event/activity:ended" -> {
                if (obj == null) return null
                val id = obj["id"]?.jsonPrimitive?.content ?: return null
                RcpEvent.ActivityEnded(
                    id,
                    obj["status"]?.jsonPrimitive?.contentOrNull,
                    obj["label"]?.jsonPrimitive?.contentOrNull,
                    obj["agentName"]?.jsonPrimitive?.contentOrNull,
                    obj["taskTitle"]?.jsonPrimitive?.contentOrNull,
                    obj["taskId"]?.jsonPrimitive?.contentOrNull,
                    obj["content"]?.jsonPrimitive?.contentOrNull,
                    obj["modelLabel"]?.jsonPrimitive?.contentOrNull,
                    obj["externalAgentType"]?.jsonPrimitive?.contentOrNull,
                    obj["endedAt"]?.jsonPrimitive?.contentOrNull,
                    sessionId,
                )
            }

            "event/activity:started" -> {
                val kind = obj?.get("kind")?.jsonPrimitive?.content ?: ""
                if (obj == null) return null
                val id = obj["id"]?.jsonPrimitive?.content ?: return null
                RcpEvent.ActivityStarted(
                    kind,
                    id,
                    obj["label"]?.jsonPrimitive?.contentOrNull,
                    obj["agentName"]?.jsonPrimitive?.contentOrNull,
                    obj["taskTitle"]?.jsonPrimitive?.contentOrNull,
                    obj["taskId"]?.jsonPrimitive?.contentOrNull,
                    obj["modelLabel"]?.jsonPrimitive?.contentOrNull,
                    obj["externalAgentType"]?.jsonPrimitive?.contentOrNull,
                    obj["startedAt"]?.jsonPrimitive?.contentOrNull,
                    sessionId,
                )
            }

            "event/provider.settings:updated" -> {
                // Uses its own Json instance, not v2Json, and decodes the whole params element, so
                // params need not be an object here.
                val wireJson = getProviderSettingsWireJson()
                if (params == null) return null
                // A decode failure propagates; only null params drop the event.
                val settings = wireJson.decodeFromJsonElement(
                    ProviderSettingsUpdatedEventParams.serializer(),
                    params,
                )
                RcpEvent.ProviderSettingsUpdated(settings.revision, settings.providerId)
            }

            "event/workflow:started" -> {
                // As with workflow:updated, a missing or malformed run drops the event instead of
                // throwing.
                val element = obj?.get("run") ?: return null
                val record = runCatching {
                    v2Json.decodeFromJsonElement(RcpWorkflowRunRecord.serializer(), element)
                }.getOrNull() ?: return null
                RcpEvent.WorkflowStarted(record, sessionId)
            }

            else -> null
        }
    }
}
