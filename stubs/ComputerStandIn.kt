/*
 * ComputerStandIn: a plain stand-in for the agent program that runs on the user's computer (the
 * host the app links to over RCP). It is not a rebuild of that program and runs no agent: it lets
 * the app's RCP client run against something real on this machine.
 *
 * A WebSocket server on 127.0.0.1 (port chosen at start) at `$relayUrl/connect/{channel or ticket id}`.
 * It answers the plaintext `rcp.pair` frame, then speaks the encrypted JSON-RPC with the app's own
 * KeyExchange (salt = the channel or ticket id in the path). Sessions, messages, uploads, files
 * and file history live in memory. A submitted message is answered by streaming it back as
 * `event/text:delta`; a message `/write <path>` + newline + content asks permission for a Write tool
 * that edits an in-memory workspace (with file history); a message ending in `?` asks the user a
 * question. Before either, it streams its reply's first words and waits about a second, as an agent
 * at work does. The cloud stand-in reads its sessions and whether it runs (`sessionList`, `running`).
 * Start it alone: see `main` below.
 */
package com.zallaro.remote.stubs

import com.zallaro.remote.rcp.AskOption
import com.zallaro.remote.rcp.AskQuestion
import com.zallaro.remote.rcp.IMAGE_PREVIEW_CAPABILITY
import com.zallaro.remote.rcp.ImageSource
import com.zallaro.remote.rcp.KeyExchange
import com.zallaro.remote.rcp.MessagePart
import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.ProviderSettingsAccess
import com.zallaro.remote.rcp.ProviderSettingsSnapshot
import com.zallaro.remote.rcp.RcpHostMessageDecoder
import com.zallaro.remote.rcp.RcpFileHistoryEntry
import com.zallaro.remote.rcp.RcpFileHistoryPreview
import com.zallaro.remote.rcp.RcpFileUndoState
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.rcp.RemoteAttachmentRef
import com.zallaro.remote.rcp.RemoteModelDescriptor
import com.zallaro.remote.rcp.RemoteModelProvider
import com.zallaro.remote.rcp.RemoteModelSelection
import com.zallaro.remote.rcp.RemoteProviderActionSet
import com.zallaro.remote.rcp.RemoteProviderSettingsItem
import com.zallaro.remote.rcp.RemoteProviderSettingsModel
import com.zallaro.remote.rcp.SessionSummary
import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString

class ComputerStandIn(
    val computerId: String = "computer-1",
    val endpointId: String = "endpoint-1",
) : Closeable {
    private val keys = KeyExchange()
    private val hostKeys = keys.generateKeyPair()
    val hostPublicKey: String = keys.encodePublicKey(hostKeys.publicKey)
    private val server = MockWebServer()
    private val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

    /** Every handler runs on this one thread, so the state below needs no locks. */
    private val worker = Executors.newSingleThreadScheduledExecutor()
    private val peers = mutableListOf<Peer>()
    private val pairedClients = HashMap<String, ByteArray>()
    private val sessions = LinkedHashMap<String, HostSession>()
    private val uploads = HashMap<String, Upload>()
    private val files = HashMap<String, Upload>()
    private val permissions = HashMap<String, PendingWrite>()
    private val asks = HashMap<String, Run>()
    private val providers = mutableListOf(
        Provider("local", "Local models", linkedMapOf("echo-small" to true, "echo-large" to true)),
    )
    private var providerRevision = 1L
    private var counter = 0L

    /** Base of the relay URL the client connects to: `$relayUrl/connect/{channel}`. */
    val relayUrl: String get() = "ws://127.0.0.1:${server.port}"

    /** Whether it runs: from [start] until [close]. */
    @Volatile
    var running = false
        private set

    /** Each session's summary with its project, read on the worker while it runs. */
    fun sessionList(): List<Pair<SessionSummary, String?>> {
        val read = Callable { sessions.values.map { it.summary to it.projectId } }
        return if (running) worker.submit(read).get() else read.call()
    }

    fun start(port: Int = 0): ComputerStandIn {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.requestUrl?.encodedPath.orEmpty()
                if (!path.startsWith("/connect/")) return MockResponse().setResponseCode(404)
                val channel = URLDecoder.decode(path.removePrefix("/connect/"), "UTF-8")
                return MockResponse().withWebSocketUpgrade(Peer(channel))
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        running = true
        return this
    }

    override fun close() {
        running = false
        worker.shutdownNow()
        worker.awaitTermination(5, TimeUnit.SECONDS)
        server.shutdown()
    }

    private inner class Peer(val channel: String) : WebSocketListener() {
        var socket: WebSocket? = null
        var key: SecretKey? = null

        override fun onOpen(webSocket: WebSocket, response: Response) = worker.execute {
            socket = webSocket
            peers += this
            // A client with stored pairing skips rcp.pair and speaks with the key from its first pairing.
            pairedClients[channel]?.let { key = keys.deriveAesKey(keys.ecdh(hostKeys.privateKey, it), channel) }
        }

        override fun onMessage(webSocket: WebSocket, text: String) = worker.execute {
            val frame = Json.parseToJsonElement(text).jsonObject
            if (frame.str("method") != "rcp.pair") return@execute
            val clientKey = keys.parsePublicKey(frame["params"]!!.jsonObject.str("publicKey")!!)
            pairedClients[channel] = clientKey
            key = keys.deriveAesKey(keys.ecdh(hostKeys.privateKey, clientKey), channel)
            send(buildJsonObject {
                put("jsonrpc", "2.0"); put("id", 0)
                put("result", buildJsonObject { put("ok", true); put("capabilities", strings(CHUNK_CAPABILITY)) })
            })
            send(event("session.projection:snapshot", projection("sessions", json.encodeToJsonElement(sessions.values.map { it.summary }))))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = worker.execute {
            val frame = runCatching { Json.parseToJsonElement(String(keys.decrypt(key!!, bytes.toByteArray()))).jsonObject }
                .getOrNull() ?: return@execute
            val id = frame["id"] ?: return@execute
            val response = try {
                buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", handle(frame.str("method").orEmpty(), frame["params"]?.jsonObject ?: JsonObject(emptyMap()))) }
            } catch (error: RpcError) {
                buildJsonObject {
                    put("jsonrpc", "2.0"); put("id", id)
                    put("error", buildJsonObject { put("code", error.code); put("message", error.message); error.data?.let { put("data", it) } })
                }
            }
            send(response)
            flush()
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = worker.execute { peers -= this }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = worker.execute { peers -= this }

        /** Encrypts one message; one over the frame limit goes out as `rcp.chunk` pieces of 128 KiB. */
        fun send(message: JsonObject) {
            val plain = message.toString().toByteArray()
            val ws = socket ?: return
            val key = key ?: return
            if (plain.size + 32 <= FRAME_LIMIT) {
                ws.send(keys.encrypt(key, plain).toByteString())
                return
            }
            val transferId = "t-${++counter}"
            for (offset in plain.indices step CHUNK_BYTES) {
                val chunk = plain.copyOfRange(offset, minOf(offset + CHUNK_BYTES, plain.size))
                val params = buildJsonObject {
                    put("transferId", transferId); put("offset", offset); put("totalBytes", plain.size)
                    put("data", Base64.getEncoder().encodeToString(chunk))
                }
                ws.send(keys.encrypt(key, buildJsonObject { put("jsonrpc", "2.0"); put("method", "rcp.chunk"); put("params", params) }.toString().toByteArray()).toByteString())
            }
        }
    }

    /** Events raised while handling a request go out after its response. */
    private val pendingEvents = mutableListOf<JsonObject>()

    private fun broadcast(event: JsonObject) = peers.filter { it.key != null }.forEach { it.send(event) }

    private fun flush() {
        pendingEvents.forEach { broadcast(it) }
        pendingEvents.clear()
    }

    private fun emit(name: String, sessionId: String, params: JsonObject = JsonObject(emptyMap())) =
        pendingEvents.add(event(name, JsonObject(params + ("sessionId" to json.encodeToJsonElement(sessionId)))))

    private fun event(name: String, params: JsonObject) =
        buildJsonObject { put("jsonrpc", "2.0"); put("method", "event/$name"); put("params", params) }

    private fun projection(key: String, value: JsonElement) = buildJsonObject {
        put("projectionVersion", ++counter); put("computerId", computerId); put("endpointId", endpointId); put(key, value)
    }

    private fun handle(method: String, p: JsonObject): JsonElement = when (method) {
        "rcp.ping" -> ok { put("protocolVersion", 1); put("capabilities", strings(CHUNK_CAPABILITY, IMAGE_PREVIEW_CAPABILITY)) }
        "session.list" -> buildJsonObject { put("sessions", json.encodeToJsonElement(sessions.values.map { it.summary })) }
        "session.load" -> session(p).let { s ->
            val page = s.messages.takeLast(p.long("limit")?.toInt() ?: s.messages.size)
            buildJsonObject {
                put("session", json.encodeToJsonElement(s.summary)); put("messages", json.encodeToJsonElement(page))
                put("hasMore", page.size < s.messages.size); page.firstOrNull()?.let { put("beforeMessageId", it.messageId) }
                s.output?.let { put("latestTurnOutput", json.encodeToJsonElement(it)) }
            }
        }
        "session.messages.load_older" -> session(p).let { s ->
            val before = s.messages.takeWhile { it.messageId != p.str("beforeMessageId") }
            val page = before.takeLast(p.long("limit")?.toInt() ?: before.size)
            buildJsonObject {
                put("messages", json.encodeToJsonElement(page)); put("hasMore", page.size < before.size)
                page.firstOrNull()?.let { put("beforeMessageId", it.messageId) }
            }
        }
        "session.create_and_submit" -> {
            val s = HostSession(SessionSummary(
                id = "s-${++counter}", title = p.str("message")!!.take(40), updatedAt = now(), lifecycle = "active",
                currentModeId = p.str("currentModeId") ?: "default", toolApprovalMode = p.str("toolApprovalMode") ?: "ask",
                selectedProviderId = p.str("selectedProviderId"), selectedModelId = p.str("selectedModelId"),
                reasoningEffort = p.str("reasoningEffort"),
            ), p.str("projectId"))
            sessions[s.summary.id] = s
            val runId = submit(s, p)
            buildJsonObject { put("session", json.encodeToJsonElement(s.summary)); put("runId", runId) }
        }
        "submit" -> buildJsonObject { put("runId", submit(session(p), p)) }
        "session.steer" -> session(p).let { s ->
            val run = s.run
            if (run != null) {
                val message = userMessage(s, p)
                run.steers += 1
                emit("steer:inserted", s.summary.id, buildJsonObject {
                    put("messageId", message.messageId); put("steerCount", run.steers); put("clientMessageId", p.str("clientMessageId"))
                })
            }
            buildJsonObject { put("accepted", run != null) }
        }
        "session.cancel" -> session(p).let { s -> ok(s.run?.let { endRun(it); true } ?: false) }
        "activity.cancel" -> ok(false)
        "attachment.upload" -> upload(p)
        "permission_response" -> {
            val write = permissions.remove(p.str("requestId")) ?: throw RpcError(-32602, "Unknown permission request")
            val allowed = p.str("decision").orEmpty().startsWith("allow")
            emit("permission:resolved", write.run.sessionId, buildJsonObject {
                put("requestId", p.str("requestId")); put("decision", p.str("decision")); put("remember", p.bool("remember"))
            })
            if (allowed) write(write) else {
                emit("tool:failed", write.run.sessionId, buildJsonObject { put("callId", write.callId); put("toolName", "Write"); put("error", "Permission denied") })
                stream(write.run, "Did not write ${write.path}: permission denied.")
            }
            ok()
        }
        "ask_response" -> {
            val run = asks.remove(p.str("askId")) ?: throw RpcError(-32602, "Unknown ask")
            val answers = p["answers"]!!.jsonObject.values.flatMap { a -> a.jsonArray.map { it.jsonPrimitive.content } }
            stream(run, "You answered: ${answers.joinToString(", ")}")
            ok()
        }
        "ask_cancel" -> {
            val run = asks.remove(p.str("askId")) ?: throw RpcError(-32602, "Unknown ask")
            emit("ask:cancelled", run.sessionId, buildJsonObject { put("askId", p.str("askId")) })
            endRun(run)
            ok()
        }
        "session.settings" -> session(p).summary.let { s ->
            buildJsonObject {
                put("sessionId", s.id); put("currentModeId", s.currentModeId); put("toolApprovalMode", s.toolApprovalMode)
                put("selectedProviderId", s.selectedProviderId); put("selectedModelId", s.selectedModelId)
                put("reasoningEffort", s.reasoningEffort); put("serviceTier", s.serviceTier)
            }
        }
        "model.list" -> buildJsonObject {
            val models = providers.map { pr ->
                RemoteModelProvider(pr.id, pr.name, pr.enabled, "connected", pr.models.filterValues { it }.keys.toList(), pr.models.keys.map { RemoteModelDescriptor(it, it) })
            }
            put("providers", json.encodeToJsonElement(models))
            p.str("sessionId")?.let { sessions[it]?.summary }?.takeIf { it.selectedProviderId != null && it.selectedModelId != null }?.let {
                put("selection", json.encodeToJsonElement(RemoteModelSelection(it.selectedProviderId!!, it.selectedModelId!!, it.reasoningEffort, it.serviceTier)))
            }
        }
        "session.set_model" -> update(p) { copy(selectedProviderId = p.str("providerId"), selectedModelId = p.str("modelId")) }.let { ok() }
        "session.set_reasoning_effort" -> update(p) { copy(reasoningEffort = p.str("effort")) }.let { ok() }
        "session.set_service_tier" -> update(p) { copy(serviceTier = p.str("serviceTier")) }.let { ok() }
        "session.set_tool_permission" -> update(p) { copy(toolApprovalMode = p.str("toolApprovalMode")) }.let {
            buildJsonObject { put("sessionId", it.id); put("toolApprovalMode", it.toolApprovalMode) }
        }
        "session.set_mode" -> update(p) { copy(currentModeId = p.str("mode")) }.let {
            buildJsonObject { put("sessionId", it.id); put("currentModeId", it.currentModeId) }
        }
        "provider.settings.list" -> providerSnapshot()
        "provider.settings.set_provider_enabled" -> mutateProvider(p) { enabled = p.bool("enabled") == true }
        "provider.settings.set_model_enabled" -> mutateProvider(p) {
            if (p.str("modelId") !in models) throw RpcError(-32602, "Unknown model", failure("model_unavailable", p, "model_disabled"))
            models[p.str("modelId")!!] = p.bool("enabled") == true
        }
        "provider.settings.refresh" -> mutateProvider(p) { }
        "file.fetch" -> {
            val file = files[p.str("fileId")] ?: throw RpcError(-32602, "Unknown file")
            val offset = p.long("offset")!!.toInt()
            val chunk = file.bytes.copyOfRange(offset, minOf(file.bytes.size, offset + p.long("length")!!.toInt()))
            buildJsonObject {
                put("fileId", file.id); put("total", file.bytes.size); put("mediaType", file.mediaType)
                put("base64", Base64.getEncoder().encodeToString(chunk)); put("eof", offset + chunk.size == file.bytes.size)
            }
        }
        "image.preview.fetch" -> imagePreview(p)
        "file_history.diff" -> session(p).changes[p.str("anchorMessageId")]?.let { change ->
            val path = p.str("path")!!
            buildJsonObject { put("content", diff(path, change.before[path], change.after[path])) }
        } ?: throw RpcError(-32602, "Unknown file history anchor")
        "file_history.rewind" -> mutateHistory(p, undo = true)
        "file_history.reapply" -> mutateHistory(p, undo = false)
        else -> throw RpcError(-32601, "Method not found")
    }

    private fun submit(s: HostSession, p: JsonObject): String {
        val message = userMessage(s, p)
        val run = Run("r-${++counter}", s.summary.id, message.messageId)
        s.run = run
        s.summary = s.summary.copy(executionStatus = "running")
        emit("run:started", s.summary.id, buildJsonObject { put("runId", run.id) })
        val text = p.str("message").orEmpty()
        when {
            text.startsWith("/write ") -> {
                val path = text.removePrefix("/write ").substringBefore('\n').trim()
                stream(run, "I will write $path.") {
                    val write = PendingWrite(run, "req-${++counter}", "call-${++counter}", path, text.substringAfter('\n', ""))
                    permissions[write.requestId] = write
                    emit("permission:requested", s.summary.id, buildJsonObject {
                        put("requestId", write.requestId); put("toolName", "Write"); put("toolInput", write.input)
                        put("reason", "Write $path")
                    })
                }
            }
            text.trimEnd().endsWith("?") -> stream(run, "One question first.") {
                val askId = "ask-${++counter}"
                asks[askId] = run
                val question = AskQuestion("q1", "Question", text.trim(), options = listOf(AskOption("Yes"), AskOption("No")))
                emit("ask:requested", s.summary.id, buildJsonObject { put("askId", askId); put("questions", json.encodeToJsonElement(listOf(question))) })
            }
            else -> stream(run, text)
        }
        return run.id
    }

    private fun userMessage(s: HostSession, p: JsonObject): MessageSnapshot {
        val refs = p["attachments"]?.takeUnless { it is JsonNull }?.let { json.decodeFromJsonElement<List<RemoteAttachmentRef>>(it) }.orEmpty()
        val parts = listOf<MessagePart>(MessagePart.Text(p.str("message").orEmpty())) + refs.map { ref ->
            val upload = uploads[ref.uploadId]?.takeIf { it.complete } ?: throw RpcError(-32602, "attachment upload is unavailable or incomplete")
            files[upload.id] = upload
            if (ref.mediaType.startsWith("image/")) {
                MessagePart.Image(ImageSource("file", ref.mediaType, fileId = upload.id, size = upload.bytes.size.toLong(), version = upload.digest))
            } else {
                MessagePart.File(upload.id, ref.name, ref.mediaType, upload.bytes.size.toLong(), upload.digest)
            }
        }
        val message = addMessage(s, "user", parts, p.str("clientMessageId"))
        emit("message:user", s.summary.id, buildJsonObject { put("message", json.encodeToJsonElement(message)) })
        return message
    }

    private fun addMessage(s: HostSession, role: String, parts: List<MessagePart>, clientMessageId: String? = null, id: String = "m-${++counter}") =
        MessageSnapshot(id, clientMessageId, role, parts, "%012d".format(++counter), now()).also {
            s.messages += it
            val preview = (parts.firstOrNull() as? MessagePart.Text)?.text?.take(80)
            s.summary = s.summary.copy(updatedAt = it.createdAt, preview = preview ?: s.summary.preview)
        }

    /**
     * Streams [text] word by word as the assistant's reply, then ends the run; or, given [next] (a
     * tool call or a question to come), goes on with it after a pause.
     */
    private fun stream(run: Run, text: String, next: (() -> Unit)? = null) {
        val messageId = "m-${++counter}"
        val words = Regex("\\S+\\s*|\\s+").findAll(text.ifEmpty { "(empty message)" }).map { it.value }.toList()
        words.forEachIndexed { index, word ->
            worker.schedule({
                if (run.ended) return@schedule
                broadcast(event("text:delta", buildJsonObject { put("sessionId", run.sessionId); put("messageId", messageId); put("delta", word) }))
                if (index == words.lastIndex) {
                    addMessage(sessions.getValue(run.sessionId), "assistant", listOf(MessagePart.Text(words.joinToString(""))), id = messageId)
                    if (next == null) endRun(run) else worker.schedule({
                        if (!run.ended) {
                            next()
                            flush()
                        }
                    }, THINK_MS, TimeUnit.MILLISECONDS)
                    flush()
                }
            }, STREAM_STEP_MS * (index + 1), TimeUnit.MILLISECONDS)
        }
    }

    private fun endRun(run: Run) {
        if (run.ended) return
        run.ended = true
        val s = sessions.getValue(run.sessionId)
        if (s.run === run) s.run = null
        s.summary = s.summary.copy(executionStatus = "idle")
        emit("run:ended", run.sessionId, buildJsonObject { put("runId", run.id) })
        emit("session:updated", run.sessionId, buildJsonObject { put("title", s.summary.title); put("updatedAt", s.summary.updatedAt) })
        pendingEvents += event("session.projection:updated", projection("session", json.encodeToJsonElement(s.summary)).let {
            JsonObject(it + ("projectId" to json.encodeToJsonElement(s.projectId)))
        })
    }

    /** Runs an allowed Write tool: edits the in-memory workspace and records the change as file history. */
    private fun write(w: PendingWrite) {
        val s = sessions.getValue(w.run.sessionId)
        val id = w.run.sessionId
        emit("tool:started", id, buildJsonObject { put("callId", w.callId); put("toolName", "Write"); put("toolInput", w.input) })
        val change = Change(mapOf(w.path to s.workspace[w.path]), mapOf(w.path to w.content))
        s.workspace[w.path] = w.content
        s.changes[w.run.anchorMessageId] = change
        emit("tool:completed", id, buildJsonObject { put("callId", w.callId); put("toolName", "Write"); put("result", "Wrote ${w.content.length} characters to ${w.path}") })
        val before = change.before[w.path]
        val entry = RcpFileHistoryEntry(
            w.path, if (before == null) "added" else "modified", w.content.lines().size, before?.lines()?.size ?: 0,
            w.content.length, diff(w.path, before, w.content),
        )
        s.output = RcpTurnOutput(
            1, change.revision, w.run.id, w.run.anchorMessageId, w.run.anchorMessageId, now(), "complete", emptyList(),
            listOf(w.path), RcpFileHistoryPreview(listOf(entry)), change.undoState(w.run.anchorMessageId),
        )
        emit("run:output", id, buildJsonObject { put("output", json.encodeToJsonElement(s.output)) })
        emit("file_history:updated", id, fileHistoryUpdate(w.run.anchorMessageId, change))
        stream(w.run, "Wrote ${w.path}.")
    }

    private fun mutateHistory(p: JsonObject, undo: Boolean): JsonElement {
        val s = session(p)
        val anchor = p.str("anchorMessageId")!!
        val change = s.changes[anchor] ?: throw RpcError(-32602, "Unknown file history anchor")
        if (change.revision != p.long("expectedRevision") || change.undone == undo) throw RpcError(-32602, "File history revision changed")
        val target = if (undo) change.before else change.after
        target.forEach { (path, content) -> if (content == null) s.workspace.remove(path) else s.workspace[path] = content }
        change.undone = undo
        change.revision += 1
        s.output = s.output?.takeIf { it.anchorMessageId == anchor }?.copy(revision = change.revision, undoState = change.undoState(anchor)) ?: s.output
        emit("file_history:updated", s.summary.id, fileHistoryUpdate(anchor, change))
        return buildJsonObject {
            put("mutationId", p.str("mutationId")); put("filesRestoredCount", target.size)
            put("filesRestored", json.encodeToJsonElement(target.keys.map { buildJsonObject { put("path", it) } }))
            put("filesFailedCount", 0); put("filesFailed", json.encodeToJsonElement(emptyList<JsonObject>()))
            put("undoState", json.encodeToJsonElement(change.undoState(anchor)))
        }
    }

    private fun fileHistoryUpdate(anchor: String, change: Change) = buildJsonObject {
        put("anchorMessageId", anchor); put("revision", change.revision); put("undoState", json.encodeToJsonElement(change.undoState(anchor)))
    }

    private fun upload(p: JsonObject): JsonElement {
        val upload = p.str("uploadId")?.let { uploads[it] ?: throw RpcError(-32602, "Unknown upload") }
            ?: Upload("f-${++counter}", p.str("mediaType")!!, ByteArray(0)).also { uploads[it.id] = it }
        if (p.long("offset") != upload.bytes.size.toLong()) throw RpcError(-32602, "Upload offset mismatch")
        upload.bytes += Base64.getDecoder().decode(p.str("base64")!!)
        upload.complete = p.bool("eof") == true && upload.bytes.size.toLong() == p.long("size")
        return buildJsonObject { put("uploadId", upload.id); put("nextOffset", upload.bytes.size); put("complete", upload.complete) }
    }

    /** A WebP image is its own preview; other images get -32014 (no preview), so the app fetches the original. */
    private fun imagePreview(p: JsonObject): JsonElement {
        val file = files[p.str("fileId")] ?: throw RpcError(-32602, "Unknown file")
        val b = file.bytes
        if (b.size < 30 || String(b, 0, 4) != "RIFF" || String(b, 8, 4) != "WEBP" || b.size > 384 * 1024) throw RpcError(-32014, "No preview for this image")
        fun le(at: Int, n: Int) = (0 until n).sumOf { (b[at + it].toInt() and 0xff) shl (8 * it) }
        val (width, height) = when (String(b, 12, 4)) {
            "VP8X" -> le(24, 3) + 1 to le(27, 3) + 1
            "VP8L" -> (le(21, 4) and 0x3fff) + 1 to ((le(21, 4) shr 14) and 0x3fff) + 1
            else -> (le(26, 2) and 0x3fff) to (le(28, 2) and 0x3fff)
        }
        val offset = p.long("offset")!!.toInt()
        val chunk = b.copyOfRange(offset, minOf(b.size, offset + p.long("length")!!.toInt()))
        return buildJsonObject {
            put("fileId", file.id); put("profile", p.str("profile")); put("sourceVersion", file.digest)
            put("sourceMediaType", file.mediaType); put("sourceSize", b.size); put("sourceDigest", file.digest)
            put("previewVersion", file.digest); put("total", b.size); put("mediaType", "image/webp")
            put("width", width); put("height", height); put("cropped", false); put("sourceAnimated", false)
            put("offset", offset); put("base64", Base64.getEncoder().encodeToString(chunk)); put("eof", offset + chunk.size == b.size)
        }
    }

    private fun providerSnapshot(): JsonElement = json.encodeToJsonElement(ProviderSettingsSnapshot(
        providerRevision, ProviderSettingsAccess("allowed"),
        providers.map { pr ->
            RemoteProviderSettingsItem(
                pr.id, pr.name, if (pr.enabled) "connected" else "disabled", pr.enabled, pr.version, null, true,
                pr.models.count { it.value }, pr.models.size, RemoteProviderActionSet(true, true, true),
                pr.models.map { (id, on) -> RemoteProviderSettingsModel(id, id, null, on) },
            )
        },
    ))

    private fun mutateProvider(p: JsonObject, change: Provider.() -> Unit): JsonElement {
        val provider = providers.find { it.id == p.str("providerId") } ?: throw RpcError(-32602, "Unknown provider", failure("refresh_failed", p))
        if (provider.version != p.long("expectedProviderVersion")) throw RpcError(-32602, "Provider version changed", failure("version_conflict", p))
        provider.change()
        provider.version += 1
        providerRevision += 1
        pendingEvents += event("provider.settings:updated", buildJsonObject { put("revision", providerRevision); put("providerId", provider.id) })
        return buildJsonObject { put("snapshot", providerSnapshot()) }
    }

    private fun failure(kind: String, p: JsonObject, reason: String? = null) = buildJsonObject {
        put("failureKind", kind); put("retryable", false); p.str("providerId")?.let { put("providerId", it) }
        p.str("modelId")?.let { put("modelId", it) }; reason?.let { put("reason", it) }; put("snapshot", providerSnapshot())
    }

    private fun update(p: JsonObject, change: SessionSummary.() -> SessionSummary): SessionSummary {
        val s = session(p)
        s.summary = s.summary.change()
        emit("session:updated", s.summary.id, json.encodeToJsonElement(s.summary).jsonObject)
        return s.summary
    }

    private fun session(p: JsonObject): HostSession {
        val id = p.str("sessionId").orEmpty()
        return sessions[id] ?: throw RpcError(-32602, "Unknown session: $id", buildJsonObject { put("sessionId", id) })
    }

    private fun diff(path: String, before: String?, after: String?) = buildString {
        append("--- a/$path\n+++ b/$path\n")
        before?.lines()?.forEach { append("-$it\n") }
        after?.lines()?.forEach { append("+$it\n") }
    }

    private fun ok(value: Boolean = true, extra: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("ok", value); extra() }

    private class RpcError(val code: Int, override val message: String, val data: JsonObject? = null) : Exception(message)

    private class HostSession(var summary: SessionSummary, val projectId: String?) {
        val messages = mutableListOf<MessageSnapshot>()
        val workspace = HashMap<String, String>()
        val changes = HashMap<String, Change>()
        var run: Run? = null
        var output: RcpTurnOutput? = null
    }

    private class Run(val id: String, val sessionId: String, val anchorMessageId: String) {
        var ended = false
        var steers = 0
    }

    private class PendingWrite(val run: Run, val requestId: String, val callId: String, val path: String, val content: String) {
        val input = buildJsonObject { put("path", path); put("content", content) }.toString()
    }

    private class Change(val before: Map<String, String?>, val after: Map<String, String?>) {
        var revision = 1L
        var undone = false
        fun undoState(anchor: String) = RcpFileUndoState(anchor, if (undone) "undone" else "applied", revision, after.keys.toList())
    }

    private class Upload(val id: String, val mediaType: String, var bytes: ByteArray) {
        var complete = false
        val digest get() = "sha256:" + MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private class Provider(val id: String, val name: String, val models: LinkedHashMap<String, Boolean>) {
        var enabled = true
        var version = 1L
    }

    private companion object {
        const val CHUNK_CAPABILITY = RcpHostMessageDecoder.CAPABILITY
        const val FRAME_LIMIT = 1024 * 1024
        const val CHUNK_BYTES = 128 * 1024
        const val STREAM_STEP_MS = 40L
        const val THINK_MS = 1_000L

        fun now() = Instant.now().toString()
        fun strings(vararg values: String) = Json.encodeToJsonElement(values.toList())
        fun JsonObject.str(name: String) = this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.contentOrNull
        fun JsonObject.long(name: String) = this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.longOrNull
        fun JsonObject.bool(name: String) = this[name]?.takeUnless { it is JsonNull }?.jsonPrimitive?.booleanOrNull
    }
}

/** Starts the stand-in alone: `[port]`; prints its relay URL, host key and a direct-pairing QR text. */
fun main(args: Array<String>) {
    val host = ComputerStandIn().start(args.firstOrNull()?.toInt() ?: 0)
    println("relayUrl=${host.relayUrl}")
    println("hostPublicKey=${host.hostPublicKey}")
    println("""qr={"relay":"${host.relayUrl}","channel":"local","pubkey":"${host.hostPublicKey}"}""")
    Thread.currentThread().join()
}
