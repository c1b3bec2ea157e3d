package com.zallaro.remote.rcp

import com.zallaro.remote.DebugNetworkLog
import com.zallaro.remote.data.pairing.Pairing
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.crypto.SecretKey
import kotlin.jvm.Volatile
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import okhttp3.WebSocket

class RcpClient(private val qrContent: String?) {

    private enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        PAIRING,
        CONNECTED,
    }

    private var pairing: Pairing? = null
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
     * both configs accept unknown keys.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false }
    private val v2Json = Json { ignoreUnknownKeys = true }

    @Volatile
    private var state: ConnectionState = ConnectionState.DISCONNECTED
    private val keyExchange = KeyExchange()

    private var aesKey: SecretKey? = null

    @Volatile
    private var webSocket: WebSocket? = null

    @Volatile
    var terminalProtocolError: Exception? = null
        private set

    @Volatile
    var relayUrl: String? = null
        private set

    @Volatile
    var channelId: String? = null
        private set

    @Volatile
    var agentPubKeyB64: String? = null
        private set

    @Volatile
    var ourPrivateKeyB64: String? = null
        private set

    @Volatile
    private var subscriptionScope: RcpSubscriptionScope? = null

    private var consecutiveFrameFailures = 0
    private var receivedAuthenticatedFrame = false

    /**
     * UNLIMITED means send never waits for a collector; events queue until someone collects.
     */
    private val eventChannel = Channel<ScopedRcpEvent>(Channel.UNLIMITED)
    val scopedEvents: Flow<ScopedRcpEvent> = eventChannel.receiveAsFlow()
    /**
     * Both flows draw from the same channel, and a channel hands each event to only one collector,
     * so collecting both splits events between them.
     */
    val events: Flow<RcpEvent> = scopedEvents.map { it.event }
    private val subscriptionLane = Mutex()
    private val pendingSubscriptions = ConcurrentHashMap<Long, (JsonElement) -> RcpSubscriptionScope>()
    /**
     * Request ids start at 1 and never repeat within one client.
     */
    private val requestIdCounter = AtomicLong(1)
    private val pendingRequests = ConcurrentHashMap<Long, CompletableDeferred<JsonElement>>()
    private val newSessionAttachmentRefs = ConcurrentHashMap<String, RemoteAttachmentRef>()

    private var pairDeferred: CompletableDeferred<Unit>? = null
    private var hostMessageDeadline: Job? = null
    private var hostMessageDecoder = RcpHostMessageDecoder()
    private val deadlineScope = CoroutineScope(Dispatchers.Default)

    suspend fun connect() {
        // Each connect path starts only from DISCONNECTED.
        require(state == ConnectionState.DISCONNECTED) { "Already connecting or connected" }
        // Clients built with either secondary constructor have no QR string, so only the primary
        // constructor can use this path.
        val qrJson = qrContent ?: throw IllegalArgumentException("connect() requires a QR string")
        state = ConnectionState.CONNECTING

        val qr = json.decodeFromString<QrContent>(qrJson)
        val relay = qr.relay
        val channel = qr.channel
        val agentPubB64 = qr.pubkey

        val keyPair = keyExchange.generateKeyPair()
        val agentPublicKey = keyExchange.parsePublicKey(agentPubB64)

        openWebSocket(relay, channel)
        state = ConnectionState.PAIRING

        // The session key is derived before the pair request is sent.
        deriveKey(keyPair.privateKey, agentPublicKey, channel)
        val pairJson = buildPairRequest(keyExchange.encodePublicKey(keyPair.publicKey))
        DebugNetworkLog.rcpPairRequest(pairJson)
        webSocket?.send(pairJson)

        // These are set before awaiting the reply, so they already hold the session values when
        // pairing completes.
        this.relayUrl = relay
        this.channelId = channel
        this.agentPubKeyB64 = agentPubB64
        this.ourPrivateKeyB64 = keyExchange.encodePrivateKey(keyPair.privateKey)

        awaitPairingResponse(pairJson)
        terminalProtocolError?.let { throw it }
        if (state != ConnectionState.CONNECTED) {
            throw IllegalStateException("Disconnected during pairing")
        }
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

        val ourPrivate = keyExchange.parsePrivateKey(p.ourPrivateKeyB64)
        val agentPublic = keyExchange.parsePublicKey(p.agentPubKeyB64)
        openWebSocket(p.relayUrl, p.channelId)
        deriveKey(ourPrivate, agentPublic, p.channelId)

        this.relayUrl = p.relayUrl
        this.channelId = p.channelId
        this.agentPubKeyB64 = p.agentPubKeyB64
        this.ourPrivateKeyB64 = p.ourPrivateKeyB64
        // Stored credentials skip the handshake, so the state moves straight to CONNECTED.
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
        // This is checked before any state change, so a mismatched ticket leaves the client
        // DISCONNECTED and a later connect can still run.
        require(ticket.clientPublicKey == keyPair.publicKeyB64) { "ticket clientPublicKey does not match local keypair" }
        state = ConnectionState.CONNECTING

        val ourPrivate = keyExchange.parsePrivateKey(keyPair.privateKeyB64)
        val hostPublic = keyExchange.parsePublicKey(ticket.hostPublicKey)
        openWebSocket(ticket.relayUrl, ticket.id, true)
        state = ConnectionState.PAIRING

        // The ticket id is the salt here, while the other two paths pass the channel id; both ends
        // must use the same salt to reach the same key.
        deriveKeyWithSalt(ourPrivate, hostPublic, ticket.id.toByteArray(Charsets.UTF_8))
        val pairJson = buildPairRequest(keyPair.publicKeyB64)
        DebugNetworkLog.rcpPairRequest(pairJson)
        webSocket?.send(pairJson)

        this.relayUrl = ticket.relayUrl
        // In manager mode the ticket id is stored as the channel id.
        this.channelId = ticket.id
        this.agentPubKeyB64 = ticket.hostPublicKey
        this.ourPrivateKeyB64 = keyPair.privateKeyB64

        awaitPairingResponse(pairJson)
        // A recorded protocol error is thrown before the state check, so callers see the real
        // cause instead of the generic disconnect.
        terminalProtocolError?.let { throw it }
        if (state != ConnectionState.CONNECTED) {
            throw IllegalStateException("Disconnected during pairing")
        }
        eventChannel.send(ScopedRcpEvent(RcpEvent.Connected, null))
    }
}
