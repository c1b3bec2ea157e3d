package com.zallaro.remote.rcp

import com.zallaro.remote.DebugNetworkLog
import java.security.PublicKey
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import okio.ByteString

class RcpClient(
    private val serverUrl: String,
    private val hostCode: String,
    private val client: OkHttpClient = NetworkTimeouts.defaultHttpClient(),
    private val relationRefreshProvider: (() -> TimerHistoryRelationRefresh)? = null,
) {
    private enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        PAIRING,
        CONNECTED,
    }

    /**
     * SupervisorJob keeps one failed deadline job from cancelling the others.
     */
    private val deadlineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + CoroutineName(RCP_CLIENT_COROUTINE_NAME))
    private val eventChannel = Channel<ScopedRcpEvent>(EVENT_CHANNEL_CAPACITY)
    private val sdkFactories = SdkClientFactories()

    @OptIn(ExperimentalSerializationApi::class)
    internal val v2Json =
        Json {
            // Unknown keys and lenient input are tolerated so that extra host fields do not fail
            // decoding.
            ignoreUnknownKeys = true
            isLenient = true
            explicitNulls = false
            encodeDefaults = false
        }
    private val pendingRequests = ConcurrentHashMap<Long, CompletableDeferred<JsonElement?>>()
    private val pendingSubscriptions = ConcurrentHashMap<Long, (JsonElement?) -> RcpSubscriptionScope>()

    // Released once a pending subscription's response has been handled or the connection drops.
    private val subscriptionLane = Mutex()

    @Volatile private var subscriptionScope: RcpSubscriptionScope? = null
    private var nextId = AtomicLongCounter(1L)

    @Volatile
    internal var webSocket: WebSocket? = null
    @Volatile private var state = ConnectionState.DISCONNECTED
    private val keyExchange = KeyExchange()
    private var aesKey: SecretKey? = null
    private var hostPublicKey: PublicKey? = null
    private var clientPublicKey: PublicKey? = null
    private var pairDeferred: CompletableDeferred<Unit>? = null
    private var hostMessageDecoder = RcpHostMessageDecoder()
    private var hostMessageDeadline: Job? = null
    private var receivedAuthenticatedFrame = false
    private var consecutiveFrameFailures = 0
    @Volatile private var terminalProtocolError: Exception? = null

    private fun decodeCompanionRelation(
        element: JsonElement,
    ): RcpCompanionRelation? = runCatching {
        v2Json.decodeFromJsonElement(RcpCompanionRelation.serializer(), element)
    }.getOrNull()

    private fun decodeActiveTurnTiming(element: JsonElement): RcpActiveTurnTiming? {
        val timing = runCatching {
            v2Json.decodeFromJsonElement(RcpActiveTurnTiming.serializer(), element)
        }.getOrNull()

        // Rejects timings with a blank anchor or a negative elapsed time.
        return timing?.takeIf { it.anchorMessageId.isNotBlank() && it.elapsedMs >= 0 }
    }

    /**
     * Falls back to the default options when the payload is missing, malformed or has no option
     * with both an id and a kind.
     */
    private fun decodePermissionOptions(element: JsonElement?): List<PermissionOption> {
        if (element == null) return defaultPermissionOptions()
        val decoded = runCatching {
            v2Json.decodeFromJsonElement(ListSerializer(PermissionOption.serializer()), element)
                .filter { it.id.isNotBlank() && it.kind.isNotBlank() }
        }.getOrDefault(emptyList())
        // An empty or fully filtered list also falls back to the defaults.
        return decoded.ifEmpty { defaultPermissionOptions() }
    }

    private fun handlePairingResponse(obj: JsonObject): Boolean {
        try {
            val rawId = obj["id"]?.jsonPrimitive?.long
            // Only id 0 carries the pairing result. Other ids are ignored here but still count as
            // an authenticated frame.
            if (rawId == 0L) {
                val error = obj["error"]
                if (error != null) {
                    val msg =
                        error.jsonObject["message"]
                            ?.jsonPrimitive
                            ?.content ?: "unknown"
                    pairDeferred?.completeExceptionally(
                        RuntimeException("Pairing failed: $msg"),
                    )
                } else {
                    state = ConnectionState.CONNECTED
                    pairDeferred?.complete(Unit)
                }
            }
            return true
        } catch (e: Exception) {
            recordFrameFailure("Parse error", e)
            return false
        }
    }

    /**
     * Decrypts an incoming frame and feeds it to the host message decoder; complete messages are
     * routed to pairing or regular dispatch depending on the connection state.
     */
    @Synchronized
    internal fun handleBinaryMessage(bytes: ByteString) {
        if (state == ConnectionState.DISCONNECTED) return
        // Frames over 1048576 bytes (1 MiB) end the whole transfer before any decryption is
        // attempted.
        if (bytes.size > 1048576) {
            failHostMessageTransfer()
            return
        }
        // Frames arriving before a key exists are dropped without counting as failures.
        val key = aesKey ?: return
        try {
            val frame = keyExchange.decrypt(key, bytes.toByteArray())
            // Captured before decoding so the deadline is armed only when a multi-frame message
            // starts, not again on each continuation frame.
            val previouslyHadPendingMessage = hostMessageDecoder.hasPendingMessage
            val obj: JsonObject? = try {
                hostMessageDecoder.decode(frame)
            } catch (error: Exception) {
                when {
                    // Once a partial message is buffered, any decode error ends the transfer
                    // instead of counting toward the tolerated failure limit.
                    error is RcpHostMessageDecoder.Failure || hostMessageDecoder.hasPendingMessage -> failHostMessageTransfer()
                    else -> recordFrameFailure("Parse error", error)
                }
                return
            }
            if (hostMessageDecoder.hasPendingMessage && !previouslyHadPendingMessage) {
                // A multi-frame message must be completed within 15 seconds.
                hostMessageDeadline = deadlineScope.launch {
                    delay(15_000L)
                    // The lock is re-taken and isActive re-checked because the job may be
                    // cancelled while it waits to enter the lock after the delay.
                    synchronized(this@RcpClient) { if (isActive) expireHostMessageTransfer() }
                }
            }
            if (obj == null) return
            // A completed message ends the multi-frame deadline.
            hostMessageDeadline?.cancel()
            hostMessageDeadline = null

            if (state == ConnectionState.PAIRING) {
                if (handlePairingResponse(obj)) {
                    receivedAuthenticatedFrame = true
                    consecutiveFrameFailures = 0
                }
                return
            }
            if (state != ConnectionState.CONNECTED) return
            if (dispatchMessage(obj)) {
                receivedAuthenticatedFrame = true
                consecutiveFrameFailures = 0
            }
        } catch (e: Exception) {
            // A decrypt error in the middle of a multi-frame message cannot be recovered, so the
            // transfer fails at once.
            if (hostMessageDecoder.hasPendingMessage) {
                failHostMessageTransfer()
                return
            }
            val context = if (state == ConnectionState.PAIRING) "Pairing decrypt failed" else "Decrypt failed"
            recordFrameFailure(context, e)
        }
    }

    private fun recordFrameFailure(context: String, error: Exception) {
        // With no authenticated frame yet, or during pairing, the first failure is terminal.
        // Otherwise failures 1 and 2 in a row are tolerated and the third closes with code 1002.
        consecutiveFrameFailures += 1
        // After an authenticated frame, a few failures in a row are tolerated outside pairing.
        if (
            receivedAuthenticatedFrame &&
            state != ConnectionState.PAIRING &&
            consecutiveFrameFailures < 3
        ) return
        val protocolError = RcpFrameProtocolException(context, error)
        terminalProtocolError = protocolError
        markDisconnected(protocolError, 1002, context)
    }

    @Synchronized
    private fun discardCancelledTransfer() {
        // A disconnect happens only if a partial message is still buffered.
        if (hostMessageDecoder.hasPendingMessage) disconnect()
    }

    @Synchronized
    private fun expireHostMessageTransfer() {
        if (hostMessageDecoder.hasPendingMessage) failHostMessageTransfer()
    }

    /** Reports a failed host message transfer as an error event and closes the connection. */
    private fun failHostMessageTransfer(
        message: String = "Remote message transfer failed; retry or update the host and mobile app",
    ) {
        val protocolError = RcpRequestException(
            -32016,
            message,
        )
        terminalProtocolError = protocolError
        // trySend never suspends while the lock is held. An event the channel cannot accept is
        // dropped.
        eventChannel.trySend(
            ScopedRcpEvent(
                RcpEvent.Error(-32016, message),
                null,
            ),
        )
        markDisconnected(protocolError, 1002, "Remote message transfer failed")
    }

    @Synchronized
    private fun markDisconnected(
        failure: Throwable,
        closeCode: Int? = null,
        closeReason: String? = null,
    ) {
        hostMessageDeadline?.cancel()
        hostMessageDeadline = null
        // A fresh decoder discards any partly received message.
        hostMessageDecoder = RcpHostMessageDecoder()
        val wasDisconnected = state == ConnectionState.DISCONNECTED
        // The socket is captured first so it can be closed, and the field is cleared only if a
        // newer socket has not replaced it meanwhile.
        val currentWebSocket = webSocket
        state = ConnectionState.DISCONNECTED
        // A pairing already completed keeps its result.
        pairDeferred?.takeUnless { it.isCompleted }?.completeExceptionally(failure)
        pendingRequests.values.forEach { it.completeExceptionally(failure) }
        pendingRequests.clear()
        // Only a successful remove unlocks the lane, so each pending subscription releases it once
        // even if dispatch handles the same id concurrently.
        pendingSubscriptions.keys.forEach { requestId ->
            if (pendingSubscriptions.remove(requestId) != null) subscriptionLane.unlock()
        }
        subscriptionScope = null
        closeCode?.let { currentWebSocket?.close(it, closeReason) }
        if (webSocket === currentWebSocket) webSocket = null
        // The Disconnected event is sent at most once per connection, however many paths reach
        // this method.
        if (!wasDisconnected) eventChannel.trySend(ScopedRcpEvent(RcpEvent.Disconnected, null))
    }

    /** Routes notifications to the event channel and responses to their pending requests and subscriptions. */
    private fun dispatchMessage(jsonObj: JsonObject): Boolean {
        try {
            // A -32016 error notification from the host is treated the same as a local transfer
            // failure and closes the connection.
            if ((jsonObj["method"] as? JsonPrimitive)?.content == "event/error") {
                val params = jsonObj["params"] as? JsonObject
                val code = params?.get("code") as? JsonPrimitive
                if (code != null && code.int == -32016) {
                    val message = (params?.get("message") as? JsonPrimitive)?.content
                        ?: "Remote message transfer failed"
                    failHostMessageTransfer(message)
                    return false
                }
            }
            val id = jsonObj["id"]
            if (id == null) {
                val method = jsonObj["method"]?.jsonPrimitive?.content
                if (method != null) {
                    val params = jsonObj["params"]
                    DebugNetworkLog.rcpEvent(method, params?.toString())
                    // Notifications are tagged with whichever subscription scope is current when
                    // they arrive.
                    parseEvent(method, params)?.let { event ->
                        eventChannel.trySend(ScopedRcpEvent(event, subscriptionScope))
                    }
                }
                return true
            }

            val requestId = id.jsonPrimitive.long
            val deferred = pendingRequests[requestId]
            val subscriptionInitializer = pendingSubscriptions.remove(requestId)
            if (subscriptionInitializer != null) {
                try {
                    try {
                        // The subscription scope changes only on a successful response. An error
                        // leaves the previous scope in place.
                        if (jsonObj["error"] == null) {
                            subscriptionScope = subscriptionInitializer(jsonObj["result"])
                        }
                    } catch (e: Exception) {
                        // An initializer failure is reported to the caller as the request's error.
                        // The frame still counts as authenticated.
                        deferred?.completeExceptionally(e)
                        return true
                    }
                } finally {
                    // The lane is released whether the initializer succeeds, throws or is skipped.
                    subscriptionLane.unlock()
                }
            }

            if (deferred != null) {
                DebugNetworkLog.rcpResponse(requestId) { jsonObj.toString() }
                val error = jsonObj["error"]
                if (error != null) {
                    val obj = error.jsonObject
                    val code = obj["code"]?.jsonPrimitive?.int ?: -1
                    val message = obj["message"]?.jsonPrimitive?.content ?: ""
                    val data = obj["data"] as? JsonObject
                    val unknownSessionId =
                        data?.get("sessionId")?.jsonPrimitive?.content
                    when {
                        // Mapped to an unknown-session error only when the code, a sessionId and
                        // the message prefix all match.
                        code == -32602 && unknownSessionId != null &&
                            message.startsWith("Unknown session") ->
                            deferred.completeExceptionally(RcpUnknownSessionException(unknownSessionId))
                        else -> {
                            val loadFailure =
                                (data?.get("sessionLoadFailure") as? JsonPrimitive)?.content
                                    ?.takeIf { it == "workspace_mismatch" }
                            deferred.completeExceptionally(RcpRequestException(code, message, data, loadFailure))
                        }
                    }
                } else {
                    deferred.complete(jsonObj["result"])
                }
            }
            return true
        } catch (e: Exception) {
            recordFrameFailure("Parse error", e)
            return false
        }
    }

}
