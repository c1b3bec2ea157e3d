/*
 * Runs an encrypted JSON-RPC client over a relay WebSocket. One of three connect paths derives an
 * AES key from a shared secret, and the QR and ticket paths then resend a plaintext pair request
 * with id 0 until the host answers. After that, every request goes out through sendEncrypted with
 * an id from requestIdCounter. Incoming binary frames pass through handleBinaryMessage, which
 * decrypts them, reassembles multi-frame host messages under a 15-second deadline and routes
 * complete messages to the pairing handler or to dispatchMessage. dispatchMessage completes the
 * deferred waiting in pendingRequests, or turns notifications into events on an unlimited channel
 * tagged with the scope of the last successful subscribing request. Every disconnect goes through
 * markDisconnected, which fails pairing and all pending requests, releases the subscription lane
 * and emits Disconnected once.
 */
package com.zallaro.remote.rcp

import android.util.Base64
import com.zallaro.remote.DebugNetworkLog
import com.zallaro.remote.data.pairing.Pairing
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKey
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

/**
 * Largest decoded preview chunk accepted, 64 × 1024 = 65536 bytes, the same length the fetch calls
 * request.
 */
internal const val FILE_FETCH_CHUNK = 64L * 1024
/**
 * Largest file total accepted by validateFileFetchResponse: 25 × 1024 × 1024 = 26214400 bytes,
 * which also bounds what fileFetch collects in memory.
 */
internal const val FILE_FETCH_MAX_BYTES = 25L * 1024 * 1024
const val IMAGE_PREVIEW_CAPABILITY = "image_preview_v1"
/**
 * Sent as the profile of every image.preview.fetch request and required back unchanged in each
 * reply.
 */
const val IMAGE_PREVIEW_PROFILE = "poster-v1"
/**
 * Upper bound for a preview's total size, 384 × 1024 = 393216 bytes; a total of zero is rejected
 * as well.
 */
const val IMAGE_PREVIEW_MAX_BYTES = 384L * 1024
/**
 * Base64 length of one full chunk: ((65536 + 2) / 3) × 4 = 21846 × 4 = 87384 characters, the same
 * limit the fetch calls check before decoding.
 */
private const val FILE_FETCH_MAX_BASE64_CHARS = ((FILE_FETCH_CHUNK.toInt() + 2) / 3) * 4

const val SESSION_CREATE_TIMEOUT_MS = 15_000L
private const val PAIR_REQUEST_RETRY_MS = 500L

private const val ATTACHMENT_MAX_BYTES = 20 * 1024 * 1024
private const val ATTACHMENT_CHUNK_BYTES = 192 * 1024
/**
 * Accepts only the literal prefix "sha256:" followed by exactly 64 lowercase hex digits, so
 * uppercase hex or a bare digest fails; used for sourceDigest and previewVersion.
 */
private val SHA256_WIRE_PATTERN = Regex("^sha256:[0-9a-f]{64}$")

/**
 * Returns the available size only when it is known and non-negative; `null` and negative
 * values are treated as unknown.
 */
internal fun validRcpFileAvailableSize(value: Long?): Long? = value?.takeIf { it >= 0L }

/** File fetch response is accepted only when every snapshot and continuation invariant holds. */
internal fun validateFileFetchResponse(
    expectedFileId: String,
    offset: Long,
    response: FileFetchResult,
    chunkSize: Int,
    previous: FileFetchValidationState?,
): FileFetchValidationState {
    // The checks run in order and the first one that fails throws IllegalStateException, so no
    // partial state is ever returned.
    check(response.fileId == expectedFileId) { "file.fetch returned a mismatched fileId" }
    // A total of zero is allowed, which lets an empty file finish in a single reply with no bytes
    // and eof set.
    check(response.total in 0..FILE_FETCH_MAX_BYTES) { "file.fetch returned an invalid total" }
    check(response.mediaType.isNotBlank()) { "file.fetch returned an empty mediaType" }
    // chunkSize is the decoded byte count, not the base64 length; 65_536 matches FILE_FETCH_CHUNK.
    check(chunkSize in 0..65_536) { "file.fetch returned an oversized chunk" }
    // Total and mediaType are fixed by the first chunk; any later chunk reporting different values
    // aborts the fetch.
    previous?.let {
        check(response.total == it.total) { "file.fetch changed total between chunks" }
        check(response.mediaType == it.mediaType) { "file.fetch changed mediaType between chunks" }
    }
    // An offset equal to total passes here, but then only an eof reply carrying zero bytes can
    // pass the checks below.
    check(offset in 0..response.total) { "file.fetch returned a chunk for an invalid offset" }
    val nextOffset = offset + chunkSize
    check(nextOffset <= response.total) { "file.fetch chunk exceeds total" }
    when {
        // An eof chunk must end exactly at total. With total 100000, offset 65536 and 34464 bytes,
        // nextOffset is 100000 and the fetch ends.
        response.eof -> check(nextOffset == response.total) { "file.fetch ended before total" }
        // A non-eof chunk must carry bytes and stop short of total. An empty chunk throws, as does
        // a chunk that reaches total without eof, so each round either advances or ends.
        chunkSize <= 0 || nextOffset >= response.total ->
            error("file.fetch made no forward progress")
    }
    // The first chunk's state is returned unchanged on later calls, so callers keep comparing
    // against the original total and mediaType.
    return previous ?: FileFetchValidationState(response.total, response.mediaType)
}

/**
 * Preview checks throw RcpPreviewProtocolException rather than IllegalStateException, which lets
 * preview callers tell bad preview data apart from other failures.
 */
private fun requirePreview(condition: Boolean, message: String) {
    if (!condition) throw RcpPreviewProtocolException(message)
}

/** Validates one image preview chunk response. */
internal fun validateImagePreviewFetchResponse(
    expectedFileId: String,
    requestedOffset: Long,
    requestedPreviewVersion: String?,
    response: ImagePreviewFetchResult,
    chunkSize: Int,
) {
    requirePreview(response.fileId == expectedFileId, "mismatched fileId")
    // The request always sends IMAGE_PREVIEW_PROFILE, so a reply with any other profile is
    // rejected.
    requirePreview(response.profile == IMAGE_PREVIEW_PROFILE, "mismatched profile")
    requirePreview(response.sourceVersion.isNotBlank(), "empty sourceVersion")
    requirePreview(response.sourceMediaType.isNotBlank(), "empty sourceMediaType")
    requirePreview(response.sourceSize >= 0L, "invalid sourceSize")
    requirePreview(SHA256_WIRE_PATTERN.matches(response.sourceDigest), "invalid sourceDigest")
    requirePreview(SHA256_WIRE_PATTERN.matches(response.previewVersion), "invalid previewVersion")
    // The total must be 1 to 393216 bytes; unlike a file fetch, an empty preview is never valid.
    requirePreview(response.total in 1L..IMAGE_PREVIEW_MAX_BYTES, "invalid total")
    // Only WebP output with a positive width and height is accepted.
    requirePreview(response.mediaType == "image/webp", "invalid mediaType")
    requirePreview(response.width > 0 && response.height > 0, "invalid dimensions")
    // The reply must echo the requested offset, a check the plain file fetch path does not make.
    requirePreview(response.offset == requestedOffset, "mismatched offset")
    requirePreview(chunkSize in 0..FILE_FETCH_CHUNK.toInt(), "oversized chunk")
    // The first request (offset 0) must send no previewVersion, and every continuation must send
    // the previewVersion this same reply reports, so chunks from different preview versions cannot
    // be joined.
    if (requestedOffset == 0L) {
        requirePreview(requestedPreviewVersion == null, "mismatched continuation version")
    } else {
        requirePreview(requestedPreviewVersion == response.previewVersion, "mismatched continuation version")
    }
    val nextOffset = requestedOffset + chunkSize
    requirePreview(nextOffset <= response.total, "chunk exceeds total")
    // Same progress rule as file fetch: eof only exactly at total, otherwise at least one byte and
    // still short of total. For example, total 100000, offset 65536 and 34464 bytes requires eof
    // to be true.
    if (response.eof) {
        requirePreview(nextOffset == response.total, "invalid eof")
    } else {
        requirePreview(chunkSize > 0 && nextOffset < response.total, "invalid eof")
    }
}

/**
 * Checks that the reported restored and failed counts cover at least the listed files.
 */
internal fun validateFileHistoryMutationResult(
    result: RcpFileHistoryMutationResult,
): RcpFileHistoryMutationResult {
    // The counts may exceed the list sizes. A filesRestoredCount of 5 with 3 listed paths passes,
    // while 2 with 3 listed paths fails.
    check(result.filesRestoredCount >= result.filesRestored.size) {
        "file history mutation returned an invalid restored count"
    }
    check(result.filesFailedCount >= result.filesFailed.size) {
        "file history mutation returned an invalid failed count"
    }
    return result
}

/**
 * Each instance serves the connect path chosen by its constructor; qrContent, used only by
 * connect, is null for the two secondary constructors.
 */
class RcpClient(private val qrContent: String?) {

    /**
     * connect and connectWithRemoteTicket move DISCONNECTED → CONNECTING → PAIRING → CONNECTED,
     * while connectWithPairing skips PAIRING. markDisconnected returns any state to DISCONNECTED.
     */
    private enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        PAIRING,
        CONNECTED,
    }

    /**
     * Stored credentials read only by connectWithPairing and set only by the Pairing constructor.
     */
    private var pairing: Pairing? = null
    /**
     * Set together with managerKeyPair by the ticket constructor and read by
     * connectWithRemoteTicket, which requires the ticket's clientPublicKey to equal the key pair's
     * public key.
     */
    private var managerTicket: RemoteConnectionTicket? = null
    private var managerKeyPair: RemoteManagerKeyPair? = null

    constructor(pairing: Pairing) : this(null) {
        this.pairing = pairing
    }

    constructor(ticket: RemoteConnectionTicket, keyPair: RemoteManagerKeyPair) : this(null) {
        managerTicket = ticket
        managerKeyPair = keyPair
    }

    /**
     * encodeDefaults = false leaves fields that still hold their default values out of the output;
     * both configs accept unknown keys. v2Json encodes params and decodes results and nested event
     * payloads: explicitNulls = false lets absent nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    /**
     * With encodeDefaults true, params fields left at their default values are still written,
     * which json would leave out. With explicitNulls false, null-valued fields are still left out
     * of the output.
     */
    @OptIn(ExperimentalSerializationApi::class)
    internal val v2Json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        explicitNulls = false
    }

    /**
     * Written by the connect methods and markDisconnected, and read on socket listener threads as
     * well as in calling coroutines.
     */
    @Volatile
    private var state: ConnectionState = ConnectionState.DISCONNECTED
    /**
     * A single KeyExchange per client does key generation, key parsing, the shared-secret step,
     * key derivation, encryption and decryption.
     */
    private val keyExchange = KeyExchange()

    /**
     * Set once per connect by deriveKey or deriveKeyWithSalt. Until then, handleBinaryMessage
     * drops every frame and sendEncrypted throws.
     */
    private var aesKey: SecretKey? = null

    /**
     * The current socket; markDisconnected clears it only if it still refers to the socket being
     * torn down.
     */
    @Volatile
    private var webSocket: WebSocket? = null

    /**
     * Set by recordFrameFailure and failHostMessageTransfer before they disconnect, and cleared by
     * openWebSocket. The connect paths and sendRequest throw it, so callers see the protocol cause
     * rather than a generic disconnect.
     */
    @Volatile
    var terminalProtocolError: Exception? = null
        private set

    /**
     * These four fields mirror the ones connectWithPairing reads from a Pairing, and are filled by
     * whichever connect path ran.
     */
    @Volatile
    var relayUrl: String? = null
        private set

    @Volatile
    var channelId: String? = null
        private set

    @Volatile
    var agentPubKeyB64: String? = null
        private set

    /**
     * Base64 of the local private key; connectWithRemoteTicket copies the manager key pair's
     * privateKeyB64 here.
     */
    @Volatile
    var ourPrivateKeyB64: String? = null
        private set

    /**
     * Set by the initializer of the last subscribing request that succeeded. Every later
     * notification carries it until another subscription replaces it or a disconnect clears it.
     */
    @Volatile
    private var subscriptionScope: RcpSubscriptionScope? = null

    /**
     * Counts frames in a row that failed to decrypt or parse; any frame handled successfully
     * resets it to zero.
     */
    private var consecutiveFrameFailures = 0
    /**
     * Whether any frame on this socket was handled successfully; until one is, the first failure
     * ends the connection.
     */
    private var receivedAuthenticatedFrame = false

    /**
     * Unlimited capacity, so trySend from synchronized listener code neither suspends nor drops
     * events while the channel is open.
     */
    private val eventChannel = Channel<ScopedRcpEvent>(Channel.UNLIMITED)
    /**
     * receiveAsFlow shares one channel among all collectors, so each event goes to only one
     * collector, and events and scopedEvents read from the same channel.
     */
    val scopedEvents: Flow<ScopedRcpEvent> = eventChannel.receiveAsFlow()
    val events: Flow<RcpEvent> = scopedEvents.map { it.event }
    /**
     * Held from the start of a subscribing request until its response is handled, its send fails
     * or the connection drops, so at most one subscription is in flight.
     */
    private val subscriptionLane = Mutex()
    /**
     * Initializers are keyed by request id. Whichever code removes an entry releases
     * subscriptionLane, which keeps unlocks to one per lock.
     */
    private val pendingSubscriptions = ConcurrentHashMap<Long, (JsonElement?) -> RcpSubscriptionScope>()
    /**
     * Starts at 1 because id 0 is reserved for the rcp.pair request.
     */
    private val requestIdCounter = AtomicLong(1)
    /**
     * Each RPC waits on its own deferred here. dispatchMessage completes it by response id, and
     * markDisconnected fails all of them.
     */
    private val pendingRequests = ConcurrentHashMap<Long, CompletableDeferred<JsonElement?>>()
    /**
     * Upload refs for a new session, keyed by newSessionAttachmentCacheKey, so that a retried
     * create reuses attachments already uploaded. Entries are removed on success or when the
     * server refuses the uploads.
     */
    private val newSessionAttachmentRefs = ConcurrentHashMap<String, RemoteAttachmentRef>()

    /**
     * Recreated by every openWebSocket call. A successful pair reply completes it and
     * markDisconnected fails it, and either one ends awaitPairingResponse.
     */
    private var pairDeferred: CompletableDeferred<Unit>? = null
    /**
     * Timer that bounds the current multi-frame host message; it is cancelled when the message
     * completes or the connection drops.
     */
    private var hostMessageDeadline: Job? = null
    /**
     * Holds partial multi-frame state; markDisconnected replaces it with a fresh decoder so that
     * no fragment outlives a connection.
     */
    private var hostMessageDecoder = RcpHostMessageDecoder()
    /**
     * Runs only the deadline timers. The scope itself is never cancelled, so each timer ends by
     * firing or by an explicit cancel.
     */
    private val deadlineScope = CoroutineScope(Dispatchers.Default)

    /**
     * QR pairing: generates a fresh key pair for this attempt, opens the socket and derives the
     * key from the channel. It then sends the pair request, repeating it until the host answers.
     */
    suspend fun connect() {
        // Every connect path checks this, so a client must be disconnected before it can connect
        // again.
        require(state == ConnectionState.DISCONNECTED) { "Already connecting or connected" }
        val qrJson = qrContent ?: throw IllegalArgumentException("connect() requires a QR string")
        state = ConnectionState.CONNECTING

        // Unknown QR keys are ignored; a missing relay, channel or pubkey makes decoding throw
        // before the socket is opened.
        val qr = json.decodeFromString<QrContent>(qrJson)
        val relay = qr.relay
        val channel = qr.channel
        val agentPubB64 = qr.pubkey

        val keyPair = keyExchange.generateKeyPair()
        val agentPublicKey = keyExchange.parsePublicKey(agentPubB64)

        // Suspends until the socket opens; a failure to open throws here.
        openWebSocket(relay, channel)
        state = ConnectionState.PAIRING

        // The key must exist before the pair request goes out, because the host's reply is
        // encrypted and handleBinaryMessage drops frames while aesKey is null.
        deriveKey(keyPair.privateKey, agentPublicKey, channel)
        val pairJson = buildPairRequest(keyExchange.encodePublicKey(keyPair.publicKey))
        DebugNetworkLog.rcpPairRequest(pairJson)
        // Sent as a plain text frame, not through sendEncrypted, because it carries the public key
        // from which the shared key is derived.
        webSocket?.send(pairJson)

        // Published before pairing completes; they stay set even if pairing later fails.
        this.relayUrl = relay
        this.channelId = channel
        this.agentPubKeyB64 = agentPubB64
        this.ourPrivateKeyB64 = keyExchange.encodePrivateKey(keyPair.privateKey)

        // A pairing error reply or a lost socket fails pairDeferred, and the wait rethrows that
        // failure.
        awaitPairingResponse(pairJson)
        // These checks cover a pairing that succeeded but whose connection was lost straight
        // afterwards, for example through a frame failure.
        terminalProtocolError?.let { throw it }
        if (state != ConnectionState.CONNECTED) {
            throw IllegalStateException("Disconnected during pairing")
        }
        // Emitted only after state is CONNECTED, so collectors can send requests as soon as they
        // receive it.
        eventChannel.send(ScopedRcpEvent(RcpEvent.Connected, null))
    }

    /**
     * Connect using stored pairing credentials.
     * Skips QR and pairing handshake; goes directly to CONNECTED state once the socket is open.
     */
    suspend fun connectWithPairing() {
        require(state == ConnectionState.DISCONNECTED) { "Already connecting or connected" }
        val p = pairing ?: throw IllegalArgumentException("connectWithPairing() requires the Pairing constructor")
        state = ConnectionState.CONNECTING

        // Reuses the stored keys: no new key pair, no pair request and no wait for the host.
        val ourPrivate = keyExchange.parsePrivateKey(p.ourPrivateKeyB64)
        val agentPublic = keyExchange.parsePublicKey(p.agentPubKeyB64)
        openWebSocket(p.relayUrl, p.channelId)
        // The key is derived after the socket opens. Frames arriving while the state is still
        // CONNECTING are decrypted but then discarded by handleBinaryMessage.
        deriveKey(ourPrivate, agentPublic, p.channelId)

        this.relayUrl = p.relayUrl
        this.channelId = p.channelId
        this.agentPubKeyB64 = p.agentPubKeyB64
        this.ourPrivateKeyB64 = p.ourPrivateKeyB64
        // CONNECTED is set without any reply from the host.
        state = ConnectionState.CONNECTED
        eventChannel.send(ScopedRcpEvent(RcpEvent.Connected, null))
    }

    /**
     * Connects in manager mode with a remote connection ticket; the session key is derived
     * with the ticket id as salt.
     */
    suspend fun connectWithRemoteTicket() {
        require(state == ConnectionState.DISCONNECTED) { "Already connecting or connected" }
        val ticket = managerTicket ?: throw IllegalArgumentException("connectWithRemoteTicket() requires the manager ticket constructor")
        val keyPair = managerKeyPair ?: throw IllegalArgumentException("connectWithRemoteTicket() requires a manager-mode keypair")
        // Checked before any network work, so a ticket issued to a different key is rejected
        // locally.
        require(ticket.clientPublicKey == keyPair.publicKeyB64) { "ticket clientPublicKey does not match local keypair" }
        state = ConnectionState.CONNECTING

        val ourPrivate = keyExchange.parsePrivateKey(keyPair.privateKeyB64)
        val hostPublic = keyExchange.parsePublicKey(ticket.hostPublicKey)
        // Manager mode builds the URL with buildRemoteManagerRelayUrl and uses the ticket id in
        // place of a channel.
        openWebSocket(ticket.relayUrl, ticket.id, true)
        state = ConnectionState.PAIRING

        // The salt is the ticket id's UTF-8 bytes, where QR pairing derives with the channel
        // string instead.
        deriveKeyWithSalt(ourPrivate, hostPublic, ticket.id.toByteArray(Charsets.UTF_8))
        val pairJson = buildPairRequest(keyPair.publicKeyB64)
        DebugNetworkLog.rcpPairRequest(pairJson)
        // The same plaintext pair request as connect, carrying the manager key pair's public key.
        webSocket?.send(pairJson)

        this.relayUrl = ticket.relayUrl
        // On this path, channelId reports the ticket id and agentPubKeyB64 the host's public key.
        this.channelId = ticket.id
        this.agentPubKeyB64 = ticket.hostPublicKey
        this.ourPrivateKeyB64 = keyPair.privateKeyB64

        awaitPairingResponse(pairJson)
        terminalProtocolError?.let { throw it }
        if (state != ConnectionState.CONNECTED) {
            throw IllegalStateException("Disconnected during pairing")
        }
        eventChannel.send(ScopedRcpEvent(RcpEvent.Connected, null))
    }

    /**
     * Waits on pairDeferred while resending the pair request every 2 seconds. There is no timeout
     * of its own, so it ends only on a reply, a disconnect or cancellation of the caller.
     */
    private suspend fun awaitPairingResponse(pairRequest: String) {
        // coroutineScope makes the retry loop a child, so it cannot outlive this call even if the
        // await throws.
        coroutineScope {
            // openWebSocket must have run first, since it creates pairDeferred for the current
            // socket.
            val deferred = requireNotNull(pairDeferred) { "pairDeferred not initialized" }
            val retryJob = launch {
                while (isActive && !deferred.isCompleted) {
                    delay(2_000)
                    // Re-checked after the delay, so a reply that arrived during the wait does not
                    // trigger one more resend.
                    if (isActive && !deferred.isCompleted) {
                        webSocket?.send(pairRequest)
                    }
                }
            }
            try {
                deferred.await()
            } finally {
                // Stops resending on success, on failure and on caller cancellation alike.
                retryJob.cancel()
            }
        }
    }

    /**
     * Opens one socket and suspends until it is open, resetting per-socket state first so that the
     * new socket's frames start from a clean slate.
     */
    private suspend fun openWebSocket(relay: String, channel: String, managerMode: Boolean = false) {
        // Manager mode trims trailing slashes from the relay and URL-encodes the ticket id; the
        // other path joins relay and channel unchanged.
        val url = if (managerMode) {
            buildRemoteManagerRelayUrl(relay, channel)
        } else {
            "$relay/connect/$channel"
        }
        // A new OkHttp client for each connection, with retries on connection failure turned off,
        // so a failed connect surfaces through onFailure.
        val client = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .build()
        val request = Request.Builder().url(url).build()

        // Reset before the socket exists, so frames on the new socket are judged without counting
        // earlier failures.
        receivedAuthenticatedFrame = false
        consecutiveFrameFailures = 0
        terminalProtocolError = null
        val openDeferred = CompletableDeferred<Unit>()
        // Created for every socket, including on the connectWithPairing path, which never waits on
        // it.
        pairDeferred = CompletableDeferred()
        DebugNetworkLog.webSocketConnect(url, managerMode)

        // newWebSocket returns at once; the listener later completes openDeferred when the socket
        // opens or fails it on error.
        webSocket = client.newWebSocket(
            request,
            openWebSocketListener(
                url = url,
                openDeferred = openDeferred,
                client = this,
            ),
        )
        // No timeout here: the call waits until OkHttp reports that the socket opened or failed.
        openDeferred.await()
    }

    /**
     * Completes openDeferred on open, hands binary frames to handleBinaryMessage, and marks the
     * client disconnected when the socket fails or closes.
     */
    private fun openWebSocketListener(
        url: String,
        openDeferred: CompletableDeferred<Unit>,
        client: RcpClient,
    ): WebSocketListener = object : WebSocketListener() {
        // Completes the wait in openWebSocket.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            DebugNetworkLog.webSocketOpen(url, response)
            openDeferred.complete(Unit)
        }

        // Only binary frames are handled; text frames fall through to the listener's default
        // no-op.
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            client.handleBinaryMessage(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            DebugNetworkLog.webSocketClosing(url, code, reason)
            // Answers the peer's close with the same code and reason; the disconnect bookkeeping
            // waits for onClosed.
            webSocket.close(code, reason)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            DebugNetworkLog.webSocketClosed(url, code, reason)
            // No close code is passed because the socket is already closed.
            client.markDisconnected(IllegalStateException("WebSocket closed ($code $reason)"))
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            DebugNetworkLog.webSocketFailure(url, t, response)
            // Fails a pending open wait (this has no effect once the socket is open), then tears
            // the client down with the cause.
            openDeferred.completeExceptionally(t)
            client.markDisconnected(t)
        }
    }

    /**
     * Computes the shared secret from the local private key and the remote public key, then turns
     * it into the session key using the channel name; used by the QR and stored-pairing paths.
     */
    private fun deriveKey(
        ourPrivate: ByteArray,
        agentPublic: ByteArray,
        channel: String,
    ) {
        val sharedSecret = keyExchange.ecdh(ourPrivate, agentPublic)
        aesKey = keyExchange.deriveAesKey(sharedSecret, channel)
    }

    /**
     * Like deriveKey, but with a byte salt; used by the ticket path.
     */
    private fun deriveKeyWithSalt(
        ourPrivate: ByteArray,
        agentPublic: ByteArray,
        salt: ByteArray,
    ) {
        val sharedSecret = keyExchange.ecdh(ourPrivate, agentPublic)
        aesKey = keyExchange.deriveAesKeyWithSalt(sharedSecret, salt)
    }

    /**
     * Public entry point for ad hoc calls: no subscription is installed, and params go through
     * paramsToJson.
     */
    suspend fun send(method: String, params: Any): Any? = sendRequest(method, params)

    /**
     * Sends one JSON-RPC request and suspends until its result element arrives. When a
     * subscription initializer is given, the lane stays held until the response has been handled.
     */
    internal suspend fun sendRequest(
        method: String,
        params: Any,
        subscription: ((JsonElement?) -> RcpSubscriptionScope)? = null,
    ): Any? {
        // Subscribing requests run one at a time; the lane is released once the subscription is settled.
        if (subscription != null) {
            // Waits here while another subscribing request is in flight.
            subscriptionLane.lock()
        }
        if (state != ConnectionState.CONNECTED) {
            if (subscription != null) {
                // Released on this early return because no pending entry exists yet that
                // dispatchMessage or markDisconnected could release.
                subscriptionLane.unlock()
            }
            // A recorded protocol error is thrown in preference to the generic not-connected
            // error.
            terminalProtocolError?.let { throw it }
            throw IllegalStateException("Not connected (state=$state)")
        }

        val id = requestIdCounter.getAndIncrement()
        val deferred = CompletableDeferred<JsonElement?>()
        // Registered before sending, so even a very fast response finds its deferred.
        pendingRequests[id] = deferred
        if (subscription != null) {
            // Stored under the same id; dispatchMessage runs the initializer when the matching
            // response arrives.
            pendingSubscriptions[id] = subscription
        }
        try {
            try {
                val request = buildRequest(id, method, params)
                DebugNetworkLog.rcpRequest(id, method, request)
                sendEncrypted(request)
            } catch (error: Throwable) {
                // If sending throws, the entry is still present unless a response or a disconnect
                // has already taken it; removing it here releases the lane at most once.
                if (pendingSubscriptions.remove(id) != null) {
                    subscriptionLane.unlock()
                }
                throw error
            }

            // Completes with the result element, which is null when the response has none.
            // Otherwise it throws the RcpRequestException, the RcpUnknownSessionException or the
            // disconnect cause set by dispatchMessage or markDisconnected.
            return deferred.await()
        } finally {
            // Always removed, so a late response to a cancelled request finds no deferred and is
            // ignored.
            pendingRequests.remove(id)
            // When the caller was cancelled, for example by withTimeoutOrNull, a partly received
            // host message would be left behind, so the connection is dropped instead.
            if (!coroutineContext.isActive) {
                discardCancelledTransfer()
            }
        }
    }

    /**
     * Closes normally with code 1000. Pending requests fail with a "Client disconnect" error, and
     * Disconnected is emitted once.
     */
    fun disconnect() {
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
        ) { _ ->
            RcpSubscriptionScope(sessionId, endpointId, subscriptionProjectId)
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


    /**
     * Creates a session and sends its first message in one call, after uploading any attachments
     * keyed to the client message id. Only the create request itself is bounded by
     * CREATE_AND_SUBMIT_TIMEOUT_MS.
     */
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
            // An empty clientMessageId counts as missing, because both the upload target and the
            // cache key depend on it.
            val id = clientMessageId?.takeIf { it.isNotEmpty() }
                ?: throw IllegalArgumentException("clientMessageId is required for new-session attachments")
            // Uploads target the session about to be created rather than an existing session id.
            CreateSessionAttachmentTarget(id, endpointId, projectId, workspaceRootHash)
        } else null
        // Keys for this attempt's attachments, kept so that their cache entries can later be
        // dropped together.
        val cacheKeys = mutableListOf<String>()
        val refs = mutableListOf<RemoteAttachmentRef>()
        if (target != null) {
            // Reuse refs already uploaded for this new-session attempt.
            for (a in attachments) {
                val key = newSessionAttachmentCacheKey(target, a)
                cacheKeys.add(key)
                // A cache hit skips the upload. A miss uploads and caches the ref at once, so a
                // failure on a later attachment still leaves the earlier uploads reusable.
                val ref = newSessionAttachmentRefs[key] ?: uploadAttachment(target, a).also { newSessionAttachmentRefs[key] = it }
                refs.add(ref)
            }
        }
        // The request is bounded; a null result means its outcome is unknown.
        val result = try {
            // Uploads run outside the timeout; only the create request counts against the 15
            // seconds.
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
            // The match depends on the server's exact message text. Any other error keeps the
            // cached refs for a retry.
            if (bridgeRefusal) {
                for (key in cacheKeys) newSessionAttachmentRefs.remove(key)
            }
            throw error
        }
        if (result == null) {
            // The outcome is unknown; treat the connection as lost.
            val timeoutError = IllegalStateException("session.create_and_submit timed out; result unknown")
            // Code 1001 closes the socket, fails every other pending request and emits
            // Disconnected. The cached refs stay, so a retry with the same clientMessageId and
            // attachments reuses the uploads.
            markDisconnected(timeoutError, 1001, "Session creation timed out")
            throw timeoutError
        }
        // The created session now owns these refs.
        for (key in cacheKeys) newSessionAttachmentRefs.remove(key)
        return result
    }

    /**
     * Builds SessionCreateAndSubmitParams positionally, so the argument order must match that
     * class's constructor. An empty ref list is sent as null, which v2Json then leaves out of the
     * output.
     */
    private suspend fun sessionCreateAndSubmitDecoded(
        message: String,
        endpointId: String,
        projectId: String?,
        workspaceRootHash: String?,
        clientMessageId: String?,
        currentModeId: String?,
        goalObjective: String?,
        selectedProviderId: String?,
        selectedModelId: String?,
        reasoningEffort: String?,
        toolApprovalMode: String?,
        attachmentRefs: List<RemoteAttachmentRef>,
    ): SessionCreateAndSubmitResult {
        val payload = v2Json.encodeToJsonElement(
            SessionCreateAndSubmitParams.serializer(),
            SessionCreateAndSubmitParams(
                message, endpointId, projectId, workspaceRootHash, clientMessageId, currentModeId, goalObjective,
                selectedProviderId, selectedModelId, reasoningEffort, toolApprovalMode, attachmentRefs.ifEmpty { null },
            ),
        )
        return decode(SessionCreateAndSubmitResult.serializer(), send("session.create_and_submit", payload))
    }

    /**
     * Uploads each attachment into the existing session one after another, then sends submit; an
     * upload failure throws before submit goes out. Unlike the create path, nothing is cached and
     * an empty ref list is passed as a list.
     */
    suspend fun submit(
        sessionId: String,
        message: String,
        clientMessageId: String? = null,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SubmitResult {
        // map runs each suspending upload in order and stops at the first failure.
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
        clientMessageId: String,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SessionSteerResult {
        // Upload failures other than cancellation or an unknown session are
        // wrapped in `RcpSteerPreDispatchException`, since the steer was not sent.
        val refs = mutableListOf<RemoteAttachmentRef>()
        // Uploads run one at a time, before any steer request exists.
        try {
            for (attachment in attachments) {
                refs += uploadAttachment(sessionId, attachment)
            }
        } catch (cancellation: CancellationException) {
            // Cancellation passes through unwrapped, so structured cancellation still propagates.
            throw cancellation
        } catch (e: RcpUnknownSessionException) {
            // An unknown session is rethrown as is, so callers see it the same way whether it came
            // from an upload or from the steer itself.
            throw e
        } catch (throwable: Throwable) {
            throw RcpSteerPreDispatchException(throwable)
        }

        // Reached only after every attachment has uploaded.
        val payload = v2Json.encodeToJsonElement(
            SessionSteerParams.serializer(),
            SessionSteerParams(sessionId, message, clientMessageId, refs),
        )
        // Errors from the steer request itself are not wrapped in RcpSteerPreDispatchException.
        return decode(SessionSteerResult.serializer(), send(METHOD_SESSION_STEER, payload))
    }

    /**
     * Upload into an existing session; the create target stays null.
     */
    private suspend fun uploadAttachment(sessionId: String, attachment: OutgoingAttachment): RemoteAttachmentRef =
        uploadAttachment(sessionId, null, attachment)

    /**
     * Upload for the session that create-and-submit is about to make; the session id stays null,
     * so exactly one target is set for each upload.
     */
    private suspend fun uploadAttachment(
        createSession: CreateSessionAttachmentTarget,
        attachment: OutgoingAttachment,
    ): RemoteAttachmentRef =
        uploadAttachment(null, createSession, attachment)


    // Uploads the attachment in base64 chunks; each chunk must be acknowledged with its end offset.
    private suspend fun uploadAttachment(
        sessionId: String?,
        createSession: CreateSessionAttachmentTarget?,
        attachment: OutgoingAttachment
    ): RemoteAttachmentRef {
        // Empty data is rejected, which also means the loop below runs at least once.
        require(attachment.data.isNotEmpty()) { "Attachment must not be empty" }
        // 20971520 bytes is 20 × 1024 × 1024, the 20 MB named in the message.
        require(attachment.data.size <= 20971520) { "Attachment exceeds 20 MB" }
        var uploadId: String? = null
        var offset = 0
        while (offset < attachment.data.size) {
            // Chunks are 196608 bytes, or 192 × 1024. For example, 500000 bytes go as 0–196608,
            // 196608–393216 and 393216–500000, with eof set only on the third.
            val end = minOf(offset + 196608, attachment.data.size)
            val chunk = attachment.data.copyOfRange(offset, end)
            // Each chunk repeats the name, the media type and the full size. The first sends no
            // uploadId, and later ones send the id returned by the previous reply. A full chunk
            // becomes 262144 base64 characters.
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
                            base64 = Base64.encodeToString(chunk, Base64.NO_WRAP),
                            eof = end == attachment.data.size
                        )
                    )
                )
            )
            // The server must acknowledge exactly the end of this chunk; any other nextOffset
            // aborts the upload.
            if (result.nextOffset != end.toLong()) {
                throw IllegalStateException("Attachment upload offset mismatch")
            }
            uploadId = result.uploadId
            // The reply to the final chunk must report complete, or the upload throws.
            if (end == attachment.data.size && !result.complete) {
                throw IllegalStateException("Attachment upload incomplete")
            }
            offset = end
        }
        // checkNotNull throws only if no reply supplied an uploadId.
        return RemoteAttachmentRef(
            uploadId = checkNotNull(uploadId),
            name = attachment.name,
            mediaType = attachment.mediaType,
            size = attachment.data.size.toLong()
        )
    }

    /**
     * Identifies one attachment for one new-session target by clientMessageId, endpoint, project,
     * workspace hash, name, media type, size and a SHA-256 of the bytes.
     */
    private fun newSessionAttachmentCacheKey(
        target: CreateSessionAttachmentTarget,
        attachment: OutgoingAttachment
    ): String {
        // The bytes are hashed to lowercase hex, so identical content with the same target and
        // metadata maps to one cached ref.
        val dataDigest = MessageDigest.getInstance("SHA-256")
            .digest(attachment.data)
            .joinToString("") { "%02x".format(it) }
        // The fields are joined with a NUL character so that neighbouring values cannot run
        // together, as "ab" + "c" and "a" + "bc" would. A null optional field becomes an empty
        // string, so null and empty values give the same key.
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
        // Sends the decision on a permission request; remember is passed through as given.
        val params = v2Json.encodeToJsonElement(
            PermissionResponseParams(sessionId, requestId, decision, remember)
        )
        return decode(PermissionResponseResult.serializer(), send("permission_response", params))
    }

    /**
     * The answers map of string keys to string lists is sent unchanged.
     */
    suspend fun askResponse(sessionId: String, askId: String, answers: Map<String, List<String>>): AskResponseResult {
        val params = v2Json.encodeToJsonElement(
            AskResponseParams(sessionId, askId, answers)
        )
        return decode(AskResponseResult.serializer(), send("ask_response", params))
    }

    /**
     * Cancels an ask by its id within the session.
     */
    suspend fun askCancel(sessionId: String, askId: String): AskCancelResult {
        val params = v2Json.encodeToJsonElement(
            AskCancelParams(sessionId, askId)
        )
        return decode(AskCancelResult.serializer(), send("ask_cancel", params))
    }

    /**
     * session.cancel carries only the session id.
     */
    suspend fun cancel(sessionId: String): SessionCancelResult {
        val params = v2Json.encodeToJsonElement(
            SessionCancelParams(sessionId)
        )
        return decode(SessionCancelResult.serializer(), send("session.cancel", params))
    }

    /**
     * kind is sent unchanged alongside the activity id.
     */
    suspend fun cancelActivity(sessionId: String, activityId: String, kind: String): ActivityCancelResult {
        val params = v2Json.encodeToJsonElement(
            ActivityCancelParams(sessionId, activityId, kind)
        )
        return decode(ActivityCancelResult.serializer(), send("activity.cancel", params))
    }

    /**
     * Requests the session's settings with only its id.
     */
    suspend fun sessionSettings(sessionId: String): SessionSettingsResult {
        val params = v2Json.encodeToJsonElement(
            SessionSettingsParams(sessionId)
        )
        return decode(SessionSettingsResult.serializer(), send("session.settings", params))
    }

    /**
     * Session-scoped form of model.list; refresh is false unless requested.
     */
    suspend fun modelList(sessionId: String, refresh: Boolean = false): ModelListResult {
        val params = v2Json.encodeToJsonElement(
            ModelListParams(sessionId = sessionId, refresh = refresh)
        )
        return decode(ModelListResult.serializer(), send("model.list", params))
    }

    /**
     * The same model.list method, scoped by project, endpoint and workspace hash instead of a
     * session id.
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


    /**
     * Provider settings replies and their error data are decoded with providerSettingsWireJson
     * rather than v2Json.
     */
    suspend fun providerSettingsList(): ProviderSettingsSnapshot {
        return try {
            decodeProviderSettings(
                ProviderSettingsSnapshot.serializer(),
                send(
                    "provider.settings.list",
                    v2Json.encodeToJsonElement(
                        ProviderSettingsListParams.serializer(),
                        ProviderSettingsListParams(),
                    ),
                )
            )
        } catch (e: RcpRequestException) {
            // An RcpRequestException is rethrown only after its data decodes as
            // ProviderSettingsFailureData; missing or malformed data throws the lookup or decoding
            // error instead.
            throw validateProviderSettingsFailure(e)
        }
    }

    suspend fun setProviderEnabled(
        providerId: String,
        enabled: Boolean,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        // Blank ids fail locally with IllegalArgumentException before any request is sent.
        require(providerId.isNotBlank()) { "providerId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.set_provider_enabled",
                    v2Json.encodeToJsonElement(
                        SetProviderEnabledParams.serializer(),
                        SetProviderEnabledParams(
                            providerId = providerId,
                            enabled = enabled,
                            expectedProviderVersion = expectedProviderVersion,
                            mutationId = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Like setProviderEnabled, but for a single model of a provider; a blank provider, model or
     * mutation id fails before sending.
     */
    suspend fun setProviderModelEnabled(
        providerId: String,
        modelId: String,
        enabled: Boolean,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(modelId.isNotBlank()) { "modelId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.set_model_enabled",
                    v2Json.encodeToJsonElement(
                        SetProviderModelEnabledParams.serializer(),
                        SetProviderModelEnabledParams(
                            providerId = providerId,
                            modelId = modelId,
                            enabled = enabled,
                            expectedProviderVersion = expectedProviderVersion,
                            mutationId = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Same validation and error handling as the other provider settings mutations, but with no
     * enabled flag.
     */
    suspend fun refreshProviderSettings(
        providerId: String,
        expectedProviderVersion: Long,
        mutationId: String,
    ): ProviderSettingsMutationResult {
        require(providerId.isNotBlank()) { "providerId is required" }
        require(mutationId.isNotBlank()) { "mutationId is required" }
        return try {
            decodeProviderSettings(
                ProviderSettingsMutationResult.serializer(),
                send(
                    "provider.settings.refresh",
                    v2Json.encodeToJsonElement(
                        RefreshProviderSettingsParams.serializer(),
                        RefreshProviderSettingsParams(
                            providerId = providerId,
                            expectedProviderVersion = expectedProviderVersion,
                            mutationId = mutationId,
                        ),
                    )
                )
            )
        } catch (e: RcpRequestException) {
            throw validateProviderSettingsFailure(e)
        }
    }

    /**
     * Plain decode with v2Json, without the provider settings error handling.
     */
    suspend fun setToolPermission(
        sessionId: String,
        toolApprovalMode: String,
    ): SessionSetToolPermissionResult {
        return decode(
            SessionSetToolPermissionResult.serializer(),
            send(
                "session.set_tool_permission",
                v2Json.encodeToJsonElement(
                    SessionSetToolPermissionParams.serializer(),
                    SessionSetToolPermissionParams(
                        sessionId = sessionId,
                        toolApprovalMode = toolApprovalMode,
                    ),
                )
            )
        )
    }

    /**
     * Returns OkResult; the three ids are sent without local checks.
     */
    suspend fun setSessionModel(sessionId: String, providerId: String, modelId: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_model",
                v2Json.encodeToJsonElement(
                    SessionSetModelParams.serializer(),
                    SessionSetModelParams(sessionId = sessionId, providerId = providerId, modelId = modelId),
                )
            )
        )
    }

    /**
     * effort is sent together with the model id it applies to.
     */
    suspend fun setReasoningEffort(sessionId: String, modelId: String, effort: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_reasoning_effort",
                v2Json.encodeToJsonElement(
                    SessionSetReasoningEffortParams.serializer(),
                    SessionSetReasoningEffortParams(
                        sessionId = sessionId,
                        modelId = modelId,
                        effort = effort,
                    ),
                )
            )
        )
    }

    /**
     * Same shape as setReasoningEffort, with serviceTier in place of effort.
     */
    suspend fun setServiceTier(sessionId: String, modelId: String, serviceTier: String): OkResult {
        return decode(
            OkResult.serializer(),
            send(
                "session.set_service_tier",
                v2Json.encodeToJsonElement(
                    SessionSetServiceTierParams.serializer(),
                    SessionSetServiceTierParams(
                        sessionId = sessionId,
                        modelId = modelId,
                        serviceTier = serviceTier,
                    ),
                )
            )
        )
    }

    /**
     * Sets a session's mode via `session.set_mode`; [goalObjective] is sent as
     * `goalObjective` when given.
     */
    suspend fun setSessionMode(
        sessionId: String,
        mode: String,
        goalObjective: String? = null,
    ): SessionSetModeResult {
        // A null goalObjective is left out of the request, since v2Json does not write explicit
        // nulls.
        return decode(
            SessionSetModeResult.serializer(),
            send(
                "session.set_mode",
                v2Json.encodeToJsonElement(
                    SessionSetModeParams.serializer(),
                    SessionSetModeParams(
                        sessionId = sessionId,
                        mode = mode,
                        goalObjective = goalObjective,
                    ),
                )
            )
        )
    }


    /**
     * Sends rcp.ping with default params through the encode helper.
     */
    suspend fun ping(): RcpPingResult = decode(
        RcpPingResult.serializer(),
        send("rcp.ping", encode(RcpPingParams())),
    )

    /**
     * Sends the session, the anchor message and the path; the reply decodes as
     * FileHistoryDiffResult.
     */
    suspend fun fileHistoryDiff(
        sessionId: String,
        anchorMessageId: String,
        path: String,
    ): FileHistoryDiffResult = decode(
        FileHistoryDiffResult.serializer(),
        send(
            "file_history.diff",
            encode(
                FileHistoryDiffParams(
                    sessionId = sessionId,
                    anchorMessageId = anchorMessageId,
                    path = path,
                ),
            ),
        ),
    )

    /**
     * Rewind and reapply send identical params and differ only in method name; both replies pass
     * through validateFileHistoryMutationResult.
     */
    suspend fun fileHistoryRewind(
        sessionId: String,
        anchorMessageId: String,
        mutationId: String,
        expectedRevision: Long,
    ): RcpFileHistoryMutationResult = validateFileHistoryMutationResult(
        decode(
            RcpFileHistoryMutationResult.serializer(),
            send(
                "file_history.rewind",
                encode(
                    FileHistoryMutationParams(
                        sessionId = sessionId,
                        anchorMessageId = anchorMessageId,
                        mutationId = mutationId,
                        expectedRevision = expectedRevision,
                    ),
                ),
            ),
        ),
    )

    suspend fun fileHistoryReapply(
        sessionId: String,
        anchorMessageId: String,
        mutationId: String,
        expectedRevision: Long,
    ): RcpFileHistoryMutationResult = validateFileHistoryMutationResult(
        decode(
            RcpFileHistoryMutationResult.serializer(),
            send(
                "file_history.reapply",
                encode(
                    FileHistoryMutationParams(
                        sessionId = sessionId,
                        anchorMessageId = anchorMessageId,
                        mutationId = mutationId,
                        expectedRevision = expectedRevision,
                    ),
                ),
            ),
        ),
    )

    /**
     * Reads a whole file by requesting 65536-byte chunks from offset 0 until a reply sets eof,
     * validating each chunk against the first chunk's total and media type.
     */
    suspend fun fileFetch(sessionId: String, fileId: String): ByteArray {
        val output = ByteArrayOutputStream()
        var offset = 0L
        // Null until the first chunk is validated; afterwards it holds that chunk's total and
        // media type.
        var previousState: FileFetchValidationState? = null
        // The loop ends only on eof or an exception, and validateFileFetchResponse makes each
        // non-eof round advance. For example, 150000 bytes take offsets 0, 65536 and 131072, and
        // the last reply returns 18464 bytes with eof.
        while (true) {
            val result = decode(
                FileFetchResult.serializer(),
                send(
                    "file.fetch",
                    encode(
                        FileFetchParams(
                            sessionId = sessionId,
                            fileId = fileId,
                            offset = offset,
                            length = 65536L,
                        ),
                    ),
                ),
            )
            // 87384 is the base64 length of a full 65536-byte chunk
            check(result.base64.length <= 87384) {
                "file.fetch returned an oversized base64 chunk"
            }
            // Malformed base64 makes the decode throw, which ends the fetch.
            val data = Base64.decode(result.base64, Base64.DEFAULT)
            // Validated against the decoded size, so a reply cannot claim more progress than the
            // bytes it carried.
            previousState = validateFileFetchResponse(
                expectedFileId = fileId,
                offset = offset,
                response = result,
                chunkSize = data.size,
                previous = previousState,
            )
            output.write(data)
            // Advances by the decoded byte count, the same nextOffset the validator checked.
            offset += data.size.toLong()
            // eof passes validation only when the chunk ends exactly at total, so the returned
            // array holds exactly total bytes.
            if (result.eof) return output.toByteArray()
        }
    }

    /**
     * Fetches one chunk at an offset chosen by the caller, with the same checks as fileFetch.
     * Because previous is null, comparing total and media type across chunks is left to the
     * caller.
     */
    internal suspend fun fileFetchChunk(
        sessionId: String,
        fileId: String,
        offset: Long,
    ): ValidatedFileFetchChunk {
        val result = decode(
            FileFetchResult.serializer(),
            send(
                "file.fetch",
                encode(
                    FileFetchParams(
                        sessionId = sessionId,
                        fileId = fileId,
                        offset = offset,
                        length = 65536L,
                    ),
                ),
            ),
        )
        // The same 87384-character limit as in fileFetch, checked before decoding.
        check(result.base64.length <= 87384) {
            "file.fetch returned an oversized base64 chunk"
        }
        val data = Base64.decode(result.base64, Base64.DEFAULT)
        validateFileFetchResponse(
            expectedFileId = fileId,
            offset = offset,
            response = result,
            chunkSize = data.size,
            previous = null,
        )
        return ValidatedFileFetchChunk(result, data)
    }

    /**
     * Preview counterpart of fileFetchChunk; its own validation failures all surface as
     * RcpPreviewProtocolException.
     */
    internal suspend fun imagePreviewFetchChunk(
        sessionId: String,
        fileId: String,
        offset: Long,
        previewVersion: String?,
    ): ValidatedImagePreviewChunk {
        // Server errors stay RcpRequestException so callers can still tell them apart. Any other
        // failure during the request or decode, except cancellation, becomes RcpPreviewProtocolException.
        val result = try {
            decode(
                ImagePreviewFetchResult.serializer(),
                send(
                    "image.preview.fetch",
                    encode(
                        ImagePreviewFetchParams(
                            sessionId = sessionId,
                            fileId = fileId,
                            profile = IMAGE_PREVIEW_PROFILE,
                            offset = offset,
                            length = 65536L,
                            previewVersion = previewVersion,
                        ),
                    ),
                ),
            )
        } catch (error: RcpRequestException) {
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            // A failure with no message is reported as "malformed result".
            throw RcpPreviewProtocolException(error.message ?: "malformed result")
        }
        // An oversized base64 string and undecodable base64 both end as the same "invalid base64
        // chunk" error.
        val data = runCatching {
            check(result.base64.length <= 87384)
            Base64.decode(result.base64, Base64.DEFAULT)
        }.getOrElse { throw RcpPreviewProtocolException("invalid base64 chunk") }
        // Runs after decoding, so the chunk size checked is the byte count rather than the string
        // length.
        validateImagePreviewFetchResponse(
            expectedFileId = fileId,
            requestedOffset = offset,
            requestedPreviewVersion = previewVersion,
            response = result,
            chunkSize = data.size,
        )
        return ValidatedImagePreviewChunk(result, data)
    }

    /**
     * Resolves T's serializer from v2Json's module through the reified type, so default values are
     * encoded and null fields left out.
     */
    private inline fun <reified T> encode(value: T): JsonElement =
        v2Json.encodeToJsonElement(v2Json.serializersModule.serializer<T>(), value)

    /**
     * A response without a result arrives here as null and fails requireNotNull; a JSON null
     * result is a JsonElement and goes on to the deserializer.
     */
    internal fun <T> decode(serializer: DeserializationStrategy<T>, result: Any?): T {
        val element = requireNotNull(result as? JsonElement) {
            "RPC result was null or not a JSON element"
        }
        return v2Json.decodeFromJsonElement(serializer, element)
    }

    /**
     * Same null rule as decode, but decodes with providerSettingsWireJson.
     */
    private fun <T> decodeProviderSettings(serializer: DeserializationStrategy<T>, result: Any?): T {
        val element = requireNotNull(result as? JsonElement) {
            "Provider settings RPC result was null or not a JSON element"
        }
        return providerSettingsWireJson.decodeFromJsonElement(serializer, element)
    }

    /**
     * Returns the original error when its data has the expected shape; otherwise the
     * requireNotNull or decoding exception takes its place.
     */
    private fun validateProviderSettingsFailure(error: RcpRequestException): RcpRequestException {
        val data = requireNotNull(error.data) { "Provider settings RPC error data is required" }
        // Decoded only to make sure the error data has the expected shape
        providerSettingsWireJson.decodeFromJsonElement(ProviderSettingsFailureData.serializer(), data)
        return error
    }

    /**
     * A malformed display yields null instead of failing the tool event.
     */
    private fun decodeToolDisplay(element: JsonElement): RcpToolDisplayProjection? =
        runCatching {
            v2Json.decodeFromJsonElement(RcpToolDisplayProjection.serializer(), element)
        }.getOrNull()

    /**
     * Malformed companion data yields null, and the file event is still delivered.
     */
    private fun decodeCompanionRelation(
        element: JsonElement,
    ): RcpCompanionRelation? = runCatching {
        v2Json.decodeFromJsonElement(RcpCompanionRelation.serializer(), element)
    }.getOrNull()

    /**
     * A blank anchor id or a negative elapsedMs is treated like malformed timing and yields null.
     */
    private fun decodeActiveTurnTiming(element: JsonElement): RcpActiveTurnTiming? {
        val timing = runCatching {
            v2Json.decodeFromJsonElement(RcpActiveTurnTiming.serializer(), element)
        }.getOrNull()

        return timing?.takeIf { it.anchorMessageId.isNotBlank() && it.elapsedMs >= 0 }
    }

    /**
     * Falls back to the default options when the payload is missing, malformed or has no option
     * with both an id and a kind.
     */
    private fun decodePermissionOptions(element: JsonElement?): List<PermissionOption> {
        if (element == null) return defaultPermissionOptions()
        // For example, [{"id":"a","kind":""}] filters down to an empty list and falls back to the
        // defaults; a payload that is not a list falls back the same way.
        val decoded = runCatching {
            v2Json.decodeFromJsonElement(ListSerializer(PermissionOption.serializer()), element)
                .filter { it.id.isNotBlank() && it.kind.isNotBlank() }
        }.getOrDefault(emptyList())
        return decoded.ifEmpty { defaultPermissionOptions() }
    }

    /**
     * Handles replies while PAIRING. Returns true when the frame parsed, which counts as an
     * authenticated frame, and false after recording a parse failure.
     */
    private fun handlePairingResponse(obj: JsonObject): Boolean {
        try {
            // A missing id gives null and a non-numeric id throws. Only id 0 is acted on; other
            // ids are ignored but still count as parsed.
            val rawId = obj["id"]?.jsonPrimitive?.long
            if (rawId == 0L) {
                val error = obj["error"]
                if (error != null) {
                    // An error that is not an object throws here and becomes a frame failure,
                    // which ends the connection during pairing.
                    val msg =
                        error.jsonObject["message"]
                            ?.jsonPrimitive
                            ?.content ?: "unknown"
                    // Closing with 1000 fails pairDeferred, so the waiting connect throws "Pairing
                    // failed: …" with the host's message.
                    markDisconnected(
                        RuntimeException("Pairing failed: $msg"),
                        1000,
                        "Pairing failed",
                    )
                } else {
                    // CONNECTED is set before the deferred completes, so connect's state check
                    // after the wait passes.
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
        // Frames arriving after a disconnect are ignored.
        if (state == ConnectionState.DISCONNECTED) return
        // Encrypted frames over 1048576 bytes (1 MiB) end the connection through
        // failHostMessageTransfer before any decryption is tried.
        if (bytes.size > 1048576) {
            failHostMessageTransfer()
            return
        }
        // Without a key there is no way to decrypt, so the frame is dropped without counting as a
        // failure.
        val key = aesKey ?: return
        try {
            val frame = keyExchange.decrypt(key, bytes.toByteArray())
            // Remembered so that a newly started multi-frame message can be told apart from one
            // already in progress.
            val previouslyHadPendingMessage = hostMessageDecoder.hasPendingMessage
            val obj: JsonObject? = try {
                hostMessageDecoder.decode(frame)
            } catch (error: Exception) {
                when {
                    // A decoder failure, or any error while a message is partly assembled, ends
                    // the transfer and the connection; a bad single frame only counts as a frame
                    // failure.
                    error is RcpHostMessageDecoder.Failure || hostMessageDecoder.hasPendingMessage -> failHostMessageTransfer()
                    else -> recordFrameFailure("Parse error", error)
                }
                return
            }
            // The timer starts only at the first frame of a message, so later fragments do not
            // extend it.
            if (hostMessageDecoder.hasPendingMessage && !previouslyHadPendingMessage) {
                // A multi-frame message must be completed within 15 seconds.
                hostMessageDeadline = deadlineScope.launch {
                    delay(15_000L)
                    // Taking the client lock and then re-checking isActive means a timer cancelled
                    // while waiting for the lock cannot expire a newer transfer.
                    synchronized(this@RcpClient) { if (isActive) expireHostMessageTransfer() }
                }
            }
            // Nothing is routed while decode yields null, as it does while a message is
            // incomplete.
            if (obj == null) return
            hostMessageDeadline?.cancel()
            hostMessageDeadline = null

            // During pairing only the pairing handler sees messages, so notifications and RPC
            // replies are not dispatched yet.
            if (state == ConnectionState.PAIRING) {
                if (handlePairingResponse(obj)) {
                    receivedAuthenticatedFrame = true
                    consecutiveFrameFailures = 0
                }
                return
            }
            // In CONNECTING, for example before connectWithPairing sets CONNECTED, decoded
            // messages are discarded.
            if (state != ConnectionState.CONNECTED) return
            if (dispatchMessage(obj)) {
                receivedAuthenticatedFrame = true
                consecutiveFrameFailures = 0
            }
        } catch (e: Exception) {
            // A decrypt failure in the middle of a multi-frame message fails the whole transfer
            // outright.
            if (hostMessageDecoder.hasPendingMessage) {
                failHostMessageTransfer()
                return
            }
            // The context string becomes both the close reason and the message of the protocol
            // exception.
            val context = if (state == ConnectionState.PAIRING) "Pairing decrypt failed" else "Decrypt failed"
            recordFrameFailure(context, e)
        }
    }

    private fun recordFrameFailure(context: String, error: Exception) {
        // For example, after one good frame while CONNECTED, failures one and two are tolerated
        // and the third closes with 1002. Before any good frame, or during pairing, the first
        // failure closes.
        consecutiveFrameFailures += 1
        // After an authenticated frame, a few failures in a row are tolerated outside pairing.
        if (
            receivedAuthenticatedFrame &&
            state != ConnectionState.PAIRING &&
            consecutiveFrameFailures < 3
        ) return
        // Kept in terminalProtocolError, so a waiting connect and any later request report this
        // cause.
        val protocolError = RcpFrameProtocolException(context, error)
        terminalProtocolError = protocolError
        markDisconnected(protocolError, 1002, context)
    }

    @Synchronized
    private fun discardCancelledTransfer() {
        // Drops the connection only when a host message is partly received; otherwise a cancelled
        // request leaves the connection alone.
        if (hostMessageDecoder.hasPendingMessage) disconnect()
    }

    @Synchronized
    private fun expireHostMessageTransfer() {
        // Re-checked because the message may have completed between the timer firing and this call
        // taking the lock.
        if (hostMessageDecoder.hasPendingMessage) failHostMessageTransfer()
    }

    /** Reports a failed host message transfer as an error event and closes the connection. */
    private fun failHostMessageTransfer(
        message: String = "Remote message transfer failed; retry or update the host and mobile app",
    ) {
        // -32016 marks a failed host message transfer, both in the stored exception and in the
        // Error event, which is sent with no subscription scope.
        val protocolError = RcpRequestException(
            -32016,
            message,
        )
        terminalProtocolError = protocolError
        // trySend on the unlimited channel does not block inside the synchronized callers.
        eventChannel.trySend(
            ScopedRcpEvent(
                RcpEvent.Error(-32016, message),
                null,
            ),
        )
        // Code 1002 closes the socket as a protocol error.
        markDisconnected(protocolError, 1002, "Remote message transfer failed")
    }

    /**
     * Synchronized with frame handling, so teardown and frame processing do not interleave. It can
     * be called repeatedly and emits Disconnected only on the first transition.
     */
    @Synchronized
    private fun markDisconnected(
        failure: Throwable,
        closeCode: Int? = null,
        closeReason: String? = null,
    ) {
        hostMessageDeadline?.cancel()
        hostMessageDeadline = null
        // A fresh decoder discards any partly received host message.
        hostMessageDecoder = RcpHostMessageDecoder()
        val wasDisconnected = state == ConnectionState.DISCONNECTED
        // Captured before clearing, so the close below targets the socket that was current at
        // teardown.
        val currentWebSocket = webSocket
        state = ConnectionState.DISCONNECTED
        // A pairing that already finished is left alone; an open one fails with the same cause,
        // which connect rethrows.
        pairDeferred?.takeUnless { it.isCompleted }?.completeExceptionally(failure)
        // Every waiting request fails with the same cause before the map is cleared.
        pendingRequests.values.forEach { it.completeExceptionally(failure) }
        pendingRequests.clear()
        // The lane is unlocked only for entries this call actually removes, so a response handled
        // at the same moment cannot cause a second unlock.
        pendingSubscriptions.keys.forEach { requestId ->
            if (pendingSubscriptions.remove(requestId) != null) subscriptionLane.unlock()
        }
        subscriptionScope = null
        // A close frame is sent only when a code is given; calls from the listener pass none
        // because the socket is already closed or failed.
        closeCode?.let { currentWebSocket?.close(it, closeReason) }
        // Cleared only if no newer socket has been installed since the capture.
        if (webSocket === currentWebSocket) webSocket = null
        // Repeated calls, such as onClosed after an explicit close, emit no second Disconnected
        // event.
        if (!wasDisconnected) eventChannel.trySend(ScopedRcpEvent(RcpEvent.Disconnected, null))
    }

    /** Routes notifications to the event channel and responses to their pending requests and subscriptions. */
    private fun dispatchMessage(jsonObj: JsonObject): Boolean {
        try {
            // A -32016 error event ends the connection instead of becoming an Error event, and
            // returns false so it does not reset the failure count.
            if ((jsonObj["method"] as? JsonPrimitive)?.content == "event/error") {
                val params = jsonObj["params"] as? JsonObject
                val code = params?.get("code") as? JsonPrimitive
                // A non-integer code throws and is recorded as a parse error.
                if (code != null && code.int == -32016) {
                    val message = (params?.get("message") as? JsonPrimitive)?.content
                        ?: "Remote message transfer failed"
                    failHostMessageTransfer(message)
                    return false
                }
            }
            val id = jsonObj["id"]
            // No id means a notification, which becomes an event tagged with the current
            // subscription scope.
            if (id == null) {
                val method = jsonObj["method"]?.jsonPrimitive?.content
                if (method != null) {
                    val params = jsonObj["params"]
                    DebugNetworkLog.rcpEvent(method, params?.toString())
                    // Unknown methods and events missing required fields yield null and are
                    // dropped; exceptions from parseEvent reach the catch below as parse errors.
                    parseEvent(method, params)?.let { event ->
                        eventChannel.trySend(ScopedRcpEvent(event, subscriptionScope))
                    }
                }
                // A notification without a method is ignored but still counts as a handled frame.
                return true
            }

            // A non-numeric id throws and counts as a parse error.
            val requestId = id.jsonPrimitive.long
            // A response to an id that no longer waits, such as a cancelled request, finds no
            // deferred and is otherwise ignored.
            val deferred = pendingRequests[requestId]
            // Removed for both success and error replies, so the lane is released exactly once for
            // each subscribing request that gets a response.
            val subscriptionInitializer = pendingSubscriptions.remove(requestId)
            if (subscriptionInitializer != null) {
                try {
                    try {
                        if (jsonObj["error"] == null) {
                            // An error reply leaves the previous scope in place; only a successful
                            // reply replaces it.
                            subscriptionScope = subscriptionInitializer(jsonObj["result"])
                        }
                    } catch (e: Exception) {
                        // An initializer that throws fails the request with its exception, and the
                        // finally still releases the lane.
                        deferred?.completeExceptionally(e)
                        return true
                    }
                } finally {
                    subscriptionLane.unlock()
                }
            }

            if (deferred != null) {
                DebugNetworkLog.rcpResponse(requestId) { jsonObj.toString() }
                val error = jsonObj["error"]
                if (error != null) {
                    val obj = error.jsonObject
                    // A missing code becomes -1 and a missing message the empty string.
                    val code = obj["code"]?.jsonPrimitive?.int ?: -1
                    val message = obj["message"]?.jsonPrimitive?.content ?: ""
                    val data = obj["data"] as? JsonObject
                    val unknownSessionId =
                        data?.get("sessionId")?.jsonPrimitive?.content
                    when {
                        // For example, code -32602 with message "Unknown session: x" and
                        // data.sessionId "x" becomes RcpUnknownSessionException("x"); without
                        // data.sessionId it stays a plain RcpRequestException.
                        code == -32602 && unknownSessionId != null &&
                            message.startsWith("Unknown session") ->
                            deferred.completeExceptionally(RcpUnknownSessionException(unknownSessionId))
                        else -> {
                            // Only the exact value "workspace_mismatch" is passed on as the load
                            // failure; any other value becomes null.
                            val loadFailure =
                                (data?.get("sessionLoadFailure") as? JsonPrimitive)?.content
                                    ?.takeIf { it == "workspace_mismatch" }
                            deferred.completeExceptionally(RcpRequestException(code, message, data, loadFailure))
                        }
                    }
                } else {
                    // An absent result completes with null, which decode later rejects.
                    deferred.complete(jsonObj["result"])
                }
            }
            return true
        } catch (e: Exception) {
            recordFrameFailure("Parse error", e)
            return false
        }
    }


    // ── Protocol dispatch ────────────────────────────────────────────────────

    private fun parseEvent(method: String, params: JsonElement?): RcpEvent? {
        // Params that are present but not an object throw here, and dispatchMessage records that
        // as a parse error.
        val obj = params?.jsonObject
        // Read once for every branch; event/session:active reads it again as its only field.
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
                // A projection update needs a session element. A missing computerId or endpointId
                // throws rather than dropping the event.
                if (obj == null) return null
                val session = obj["session"] ?: return null
                // A missing or non-numeric projectionVersion becomes 0.
                val projectionVersion = obj["projectionVersion"]?.jsonPrimitive?.longOrNull ?: 0L
                val computerId = obj["computerId"]?.jsonPrimitive?.content
                    ?: error("projection computerId is required")
                val projectId = obj["projectId"]?.jsonPrimitive?.contentOrNull
                val endpointId = obj["endpointId"]?.jsonPrimitive?.content
                    ?: error("projection endpointId is required")
                // A malformed summary throws, which counts as a frame failure.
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
                // run:output without an output is dropped; a malformed output throws.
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
                // kind defaults to the empty string, but an event without an id is dropped.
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
                // A missing or malformed snapshot drops the event without any error.
                val element = obj?.get("snapshot") ?: return null
                val snapshot = runCatching {
                    v2Json.decodeFromJsonElement(RcpWorkflowProgressSnapshot.serializer(), element)
                }.getOrNull() ?: return null
                RcpEvent.WorkflowUpdated(snapshot, sessionId)
            }

            "event/host:closing" -> RcpEvent.HostClosing(
                obj?.get("reason")?.jsonPrimitive?.contentOrNull,
            )

            "event/session.projection:snapshot" -> {
                // Same required-field rules as projection updates, applied to a list of summaries.
                if (obj == null) return null
                val sessions = obj["sessions"] ?: return null
                val projectionVersion = obj["projectionVersion"]?.jsonPrimitive?.longOrNull ?: 0L
                val computerId = obj["computerId"]?.jsonPrimitive?.content
                    ?: error("projection computerId is required")
                val projectId = obj["projectId"]?.jsonPrimitive?.contentOrNull
                val endpointId = obj["endpointId"]?.jsonPrimitive?.content
                    ?: error("projection endpointId is required")
                val list = v2Json.decodeFromJsonElement(ListSerializer(SessionSummary.serializer()), sessions)
                RcpEvent.SessionProjectionSnapshot(projectionVersion, computerId, projectId, endpointId, list)
            }

            "event/run:ended" -> RcpEvent.RunEnded(
                obj?.get("runId")?.jsonPrimitive?.content ?: "",
                sessionId,
            )

            "event/steer:inserted" -> {
                // steer:inserted needs a messageId and an integer steerCount; a non-integer count
                // throws.
                if (obj == null) return null
                val messageId = obj["messageId"]?.jsonPrimitive?.content ?: return null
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
                // revision must be numeric or the event is dropped. An undoState that is absent or
                // JSON null gives null, while a malformed one throws.
                if (obj == null) return null
                val anchorMessageId = obj["anchorMessageId"]?.jsonPrimitive?.content ?: return null
                val revision = obj["revision"]?.jsonPrimitive?.longOrNull ?: return null
                val undoElement = obj["undoState"]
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
                // Requires a non-blank mediaType and fileId and a non-negative size; otherwise the
                // event is dropped.
                if (obj == null) return null
                val mediaType = obj["mediaType"]?.jsonPrimitive?.contentOrNull
                    ?.takeUnless { it.isBlank() } ?: return null
                val size = validRcpFileAvailableSize(obj["size"]?.jsonPrimitive?.longOrNull) ?: return null
                val widthElement = obj["displayWidth"]
                val heightElement = obj["displayHeight"]
                // Width and height must be given together or not at all
                if ((widthElement == null) != (heightElement == null)) return null
                // Each dimension must parse as a long in 1..Int.MAX_VALUE; zero or a negative
                // value drops the event.
                val displayWidth = widthElement?.jsonPrimitive?.longOrNull?.let {
                    if (it !in 1L..Int.MAX_VALUE.toLong()) return null
                    it.toInt()
                }
                val displayHeight = heightElement?.jsonPrimitive?.longOrNull?.let {
                    if (it !in 1L..Int.MAX_VALUE.toLong()) return null
                    it.toInt()
                }
                // A dimension that is present but not numeric leaves its value null and drops the
                // event; for example, displayWidth "wide" with displayHeight 100 is dropped.
                if (widthElement != null && displayWidth == null) return null
                if (heightElement != null && displayHeight == null) return null
                // hasValidRcpDisplayGeometry is applied last, to the parsed pair.
                if (!hasValidRcpDisplayGeometry(displayWidth, displayHeight)) return null
                // A named file cannot carry display geometry
                if (obj["name"]?.jsonPrimitive?.contentOrNull != null && displayWidth != null) return null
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
                // A missing or malformed message snapshot drops the event, while invalid timing
                // only becomes null.
                val element = obj["message"] ?: return null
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
                    // Malformed questions throw and count as a frame failure; absent questions
                    // give an empty list.
                    v2Json.decodeFromJsonElement(ListSerializer(AskQuestion.serializer()), it)
                } ?: emptyList(),
                sessionId,
            )

            "event/workflow:completed" -> {
                if (obj == null) return null
                // workflowRunId and status are required. A malformed error payload becomes null,
                // and the completion event is still delivered.
                val workflowRunId = obj["workflowRunId"]?.jsonPrimitive?.content ?: return null
                val status = obj["status"]?.jsonPrimitive?.content ?: return null
                val completedAt = obj["completedAt"]?.jsonPrimitive?.contentOrNull
                val error = obj["error"]?.let {
                    runCatching {
                        v2Json.decodeFromJsonElement(RcpWorkflowErrorPayload.serializer(), it)
                    }.getOrNull()
                }
                RcpEvent.WorkflowCompleted(workflowRunId, status, completedAt, error, sessionId)
            }

            "event/activity:ended" -> {
                // Only id is required; every other field is an optional string.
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
                // Same kind and id rule as activity:updated.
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
                val wireJson = providerSettingsWireJson
                // The whole params element, not a nested field, is decoded with
                // providerSettingsWireJson; malformed params throw.
                if (params == null) return null
                val settings = wireJson.decodeFromJsonElement(
                    ProviderSettingsUpdatedEventParams.serializer(),
                    params,
                )
                RcpEvent.ProviderSettingsUpdated(settings.revision, settings.providerId)
            }

            "event/workflow:started" -> {
                // A missing or malformed run record drops the event.
                val element = obj?.get("run") ?: return null
                val record = runCatching {
                    v2Json.decodeFromJsonElement(RcpWorkflowRunRecord.serializer(), element)
                }.getOrNull() ?: return null
                RcpEvent.WorkflowStarted(record, sessionId)
            }

            else -> null
        }
    }

    /**
     * Encrypts the UTF-8 bytes with the session key and sends them as one binary frame; throws
     * when no key exists.
     */
    private fun sendEncrypted(message: String) {
        val key = aesKey ?: error("AES key not established")
        val plain = message.toByteArray(Charsets.UTF_8)
        val encrypted = keyExchange.encrypt(key, plain)
        DebugNetworkLog.rcpFrame("tx", plain.size, encrypted.size)
        // Fails when no socket is set or the socket no longer accepts frames.
        val socket = webSocket ?: error("Not connected")
        // OkHttp's send returns false once the socket is closing or closed, or when its outgoing
        // queue is full; check turns that into an exception inside sendRequest's try.
        check(socket.send(encrypted.toByteString())) { "WebSocket is closed" }
    }

    /**
     * id 0 is the value handlePairingResponse matches, and requestIdCounter starts at 1, so no
     * other request reuses it.
     */
    private fun buildPairRequest(publicKey: String): String {
        val req = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            put("id", JsonPrimitive(0))
            put("method", JsonPrimitive("rcp.pair"))
            put("params", buildJsonObject {
                put("publicKey", JsonPrimitive(publicKey))
                put("capabilities", buildJsonArray {
                    // host_message_chunks_v1 is the only capability announced.
                    add(JsonPrimitive("host_message_chunks_v1"))
                })
            })
        }
        return json.encodeToString(JsonObject.serializer(), req)
    }

    private fun buildRequest(id: Long, method: String, params: Any?): String {
        val req = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            put("id", JsonPrimitive(id))
            put("method", JsonPrimitive(method))
            // sendRequest always passes non-null params, so its requests always carry a params
            // member.
            if (params != null) put("params", paramsToJson(params))
        }
        return json.encodeToString(JsonObject.serializer(), req)
    }

    /**
     * Values are stringified, so mapOf("n" to 5, "x" to null) becomes {"n":"5","x":"null"}. A
     * JsonElement passes through unchanged, and any other value becomes a JSON string of its
     * toString().
     */
    private fun paramsToJson(params: Any): JsonElement {
        return when (params) {
            is JsonElement -> params
            is Map<*, *> -> buildJsonObject {
                params.forEach { (key, value) ->
                    put(key.toString(), JsonPrimitive(value?.toString() ?: "null"))
                }
            }
            else -> JsonPrimitive(params.toString())
        }
    }

}

/**
 * Method name sent by steer.
 */
const val METHOD_SESSION_STEER = "session.steer"
// Upper bound on the create-and-submit wait.
const val CREATE_AND_SUBMIT_TIMEOUT_MS = 15_000L

/** Manager-mode relay address: the ticket's relay URL with the ticket id as the connect path. */
fun buildRemoteManagerRelayUrl(relayUrl: String, ticketId: String): String =
    "${relayUrl.trimEnd('/')}/connect/${java.net.URLEncoder.encode(ticketId, Charsets.UTF_8.name())}"
