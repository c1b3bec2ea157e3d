package com.zallaro.remote.rcp

import com.zallaro.remote.DebugNetworkLog
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKey
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

class RcpClient(
    private val keyExchange: KeyExchange = KeyExchange()
) {
    private enum class ConnectionState {
        DISCONNECTED, CONNECTING, PAIRING, CONNECTED
    }

    internal val v2Json: Json = Json {}

    @Volatile
    private var state = ConnectionState.DISCONNECTED

    @Volatile
    internal var webSocket: WebSocket? = null

    private var aesKey: SecretKey? = null
    private var pairDeferred: CompletableDeferred<Unit>? = null
    private val subscriptionLane = Mutex()
    private val pendingSubscriptions = ConcurrentHashMap<Long, (JsonElement) -> RcpSubscriptionScope>()

    private val requestIdCounter = AtomicLong(1)
    private val pendingRequests = ConcurrentHashMap<Long, CompletableDeferred<JsonElement>>()
    private var consecutiveFrameFailures = 0
    private var receivedAuthenticatedFrame = false

    @Volatile
    private var terminalProtocolError: Exception? = null

    private suspend fun awaitPairingResponse(pairRequest: String) {
        coroutineScope {
            // pairDeferred is created in openWebSocket; calling this before a socket is opened
            // fails here.
            val deferred = requireNotNull(pairDeferred) { "pairDeferred not initialized" }
            // The loop waits before each send, so the first resend comes 2 s after entry and
            // repeats every 2 s until the deferred completes.
            val retryJob = launch {
                while (isActive && !deferred.isCompleted) {
                    delay(2_000)
                    if (isActive && !deferred.isCompleted) {
                        webSocket?.send(pairRequest)
                    }
                }
            }
            try {
                deferred.await()
            } finally {
                // coroutineScope waits for its children, so the resend loop must be cancelled for
                // this to return, also when await throws.
                retryJob.cancel()
            }
        }
    }

    private suspend fun openWebSocket(relay: String, channel: String, managerMode: Boolean = false) {
        val url = if (managerMode) {
            buildRemoteManagerRelayUrl(relay, channel)
        } else {
            "$relay/connect/$channel"
        }
        // OkHttp will not silently retry a failed connection attempt.
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .build()
        val request = Request.Builder().url(url).build()

        // Per-connection state is reset before the socket is created, so callbacks of the new
        // socket never see values left from the previous connection.
        receivedAuthenticatedFrame = false
        consecutiveFrameFailures = 0
        terminalProtocolError = null
        val openDeferred = CompletableDeferred<Unit>()
        // A completed deferred from an earlier socket would make pairing return at once.
        pairDeferred = CompletableDeferred()
        DebugNetworkLog.webSocketConnect(url, managerMode)

        webSocket = client.newWebSocket(
            request,
            openWebSocketListener(
                url = url,
                openDeferred = openDeferred,
                client = this,
            ),
        )
        // Returns only once the listener completes openDeferred.
        openDeferred.await()
    }

    private fun deriveKey(
        ourPrivate: ByteArray,
        agentPublic: ByteArray,
        channel: String,
    ) {
        val sharedSecret = keyExchange.ecdh(ourPrivate, agentPublic)
        // The channel is the derivation input here; deriveKeyWithSalt takes an explicit salt
        // instead.
        aesKey = keyExchange.deriveAesKey(sharedSecret, channel)
    }

    private fun deriveKeyWithSalt(
        ourPrivate: ByteArray,
        agentPublic: ByteArray,
        salt: ByteArray,
    ) {
        val sharedSecret = keyExchange.ecdh(ourPrivate, agentPublic)
        aesKey = keyExchange.deriveAesKeyWithSalt(sharedSecret, salt)
    }

    suspend fun send(method: String, params: Any): Any = sendRequest(method, params)

    internal suspend fun sendRequest(
        method: String,
        params: Any,
        subscription: ((JsonElement) -> RcpSubscriptionScope)? = null,
    ): Any {
        // Subscribing requests run one at a time; the lane is released once the subscription is settled.
        if (subscription != null) {
            // The lane stays locked after this function returns for a subscribing request.
            subscriptionLane.lock()
        }
        if (state != ConnectionState.CONNECTED) {
            if (subscription != null) {
                // Release before throwing, because no subscription entry exists whose settlement
                // would free the lane.
                subscriptionLane.unlock()
            }
            // A recorded protocol failure is reported in preference to the generic not-connected
            // error.
            terminalProtocolError?.let { throw it }
            throw IllegalStateException("Not connected (state=$state)")
        }

        // Ids start at 1 and increase atomically, so concurrent callers never share an id.
        val id = requestIdCounter.getAndIncrement()
        val deferred = CompletableDeferred<JsonElement>()
        pendingRequests[id] = deferred
        if (subscription != null) {
            pendingSubscriptions[id] = subscription
        }
        try {
            try {
                val request = buildRequest(id, method, params)
                DebugNetworkLog.rcpRequest(id, method, request)
                sendEncrypted(request)
            } catch (error: Throwable) {
                // Only the code that actually removes the subscription entry unlocks, so the lane
                // is released at most once per id.
                if (pendingSubscriptions.remove(id) != null) {
                    subscriptionLane.unlock()
                }
                throw error
            }

            return deferred.await()
        } finally {
            // Runs on every exit, including cancellation, so abandoned ids do not stay in the map.
            pendingRequests.remove(id)
            // Only a cancelled caller discards the transfer; normal results and ordinary failures
            // skip this.
            if (!coroutineContext.isActive) {
                discardCancelledTransfer()
            }
        }
    }

    fun disconnect() {
        // 1000 is the WebSocket normal-closure code.
        markDisconnected(IllegalStateException("Client disconnect"), 1000, "Client disconnect")
    }

    /** Sends `session.list` (no subscription). */
    suspend fun sessionList(): SessionListResult = decode(
        SessionListResult.serializer(),
        send("session.list", v2Json.encodeToJsonElement(SessionListParams.serializer(), SessionListParams())),
    )

    /** Sends `session.load` together with a subscription handler built from the given ids. */
    suspend fun sessionLoad(
        sessionId: String,
        endpointId: String? = null,
        projectId: String? = null,
        limit: Int? = null,
        diagnosticId: String? = null,
        subscriptionProjectId: String? = projectId,
    ): SessionLoadResult = decode(
        SessionLoadResult.serializer(),
        sendRequest(
            "session.load",
            v2Json.encodeToJsonElement(
                SessionLoadParams.serializer(),
                SessionLoadParams(sessionId, endpointId, projectId, limit, diagnosticId),
            ),
        ) { frame ->
            RcpSubscriptionScope(frame, sessionId, endpointId, subscriptionProjectId)
        },
    )

    /** Sends `session.messages.load_older`. */
    suspend fun sessionMessagesLoadOlder(
        sessionId: String,
        beforeMessageId: String,
        endpointId: String? = null,
        projectId: String? = null,
        limit: Int? = null,
    ): SessionMessagesLoadOlderResult = decode(
        SessionMessagesLoadOlderResult.serializer(),
        send(
            "session.messages.load_older",
            v2Json.encodeToJsonElement(
                SessionMessagesLoadOlderParams.serializer(),
                SessionMessagesLoadOlderParams(sessionId, beforeMessageId, endpointId, projectId, limit),
            ),
        ),
    )

}
