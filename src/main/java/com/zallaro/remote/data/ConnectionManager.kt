/*
 * Owns every RCP link this app holds to the user's computers and the state flows that describe
 * them. Ticket links sit in remoteLinks by computer id under remoteLinksLock, each stamped with a
 * rising generation. Events from a link are applied only while its generation is current, so a
 * replaced link's late events are dropped. linkTarget creates and publishes links, retire tears
 * them down, and onRemoteWsDropped with scheduleRemoteReconnect retries wanted computers on fixed
 * delays. A separate direct link lives in client under lifecycleMutex. Session, settings and file
 * calls pick a client by computer or endpoint and throw when none is linked.
 */
package com.zallaro.remote.data

import android.content.Context
import android.os.SystemClock
import com.zallaro.remote.data.db.AppDatabase
import com.zallaro.remote.data.pairing.Pairing
import com.zallaro.remote.data.pairing.PairingStore
import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteAuthorizedClient
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.data.remote.RemoteManagerError
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.rcp.KeyExchange
import com.zallaro.remote.rcp.ModelListResult
import com.zallaro.remote.rcp.OutgoingAttachment
import com.zallaro.remote.rcp.ProviderSettingsMutationResult
import com.zallaro.remote.rcp.ProviderSettingsSnapshot
import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.RcpFileHistoryMutationResult
import com.zallaro.remote.rcp.RcpFrameProtocolException
import com.zallaro.remote.rcp.RemoteRouteHint
import com.zallaro.remote.rcp.SessionCreateAndSubmitResult
import com.zallaro.remote.rcp.SessionLoadResult
import com.zallaro.remote.rcp.SessionMessagesLoadOlderResult
import com.zallaro.remote.rcp.SessionSetModeResult
import com.zallaro.remote.rcp.SessionSetToolPermissionResult
import com.zallaro.remote.rcp.SessionSettingsResult
import com.zallaro.remote.rcp.ValidatedImagePreviewChunk
import java.io.IOException
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the RCP links to the user's computers. Each link is opened through a ticket from the
 * remote manager, its events are pumped into [repository] and the public event flows, and a
 * dropped socket is linked again while the computer stays wanted.
 */
class ConnectionManager internal constructor(
    context: Context,
    private val connector: RemoteTicketConnector,
    internal val repository: SessionRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) : RemoteLifecycleLinkGateway {
    /**
     * Production wiring: the ticket connector is built from the stored auth, the device store, an
     * OAuth client and a key exchange. The repository comes from the app database.
     */
    constructor(context: Context) : this(
        context.applicationContext,
        DefaultRemoteTicketConnector(
            RemoteAuthStore.get(context),
            RemoteClientDeviceStore.get(context),
            RemoteOAuthClient(RemoteConfig.oauth),
            KeyExchange(),
        ),
        SessionRepository.get(AppDatabase.get(context)),
    )

    /**
     * Application context only, so this long-lived manager keeps no activity or view context.
     */
    private val appContext = context.applicationContext

    /**
     * Set to RemoteTicket whenever a ticket link is stored and to Legacy when the direct link
     * connects. teardownLocked resets it to null.
     */
    enum class LiveConnectionKind { Legacy, RemoteTicket }

    /** One live link to a computer; [generation] grows with every new link. */
    class RemoteLiveLink internal constructor(
        val computerId: String,
        val client: RcpClient,
        val generation: Long,
        internal val connection: RemoteTicketReconnectConnection,
        internal val target: RemoteTicketReconnectTarget,
    ) {
        /**
         * Read back through currentLinkEventCursor, and only for a caller naming this link's
         * generation.
         */
        var eventCursor: Long = 0
        /**
         * Starts at creation time. requireForegroundHealthProbe compares it against a staleness
         * cutoff to decide which links must be pinged.
         */
        var lastAuthenticatedReceiveAtMillis: Long = SystemClock.elapsedRealtime()
        /**
         * Stamped again after a successful probe in ensureReady and copied into every LinkLease
         * handed out.
         */
        internal var verifiedAt: String = Instant.now().toString()
        /**
         * When set, ensureReady pings before reusing the link. The invalidation methods set it and
         * a successful ping clears it, both under remoteLinksLock.
         */
        internal var healthProbeRequired = false
        /**
         * Endpoint and project pairs whose projection stream has already begun on this link. It is
         * guarded by remoteLinksLock and dies with the link, so a new link starts its streams
         * again.
         */
        internal val projectionStreams = mutableSetOf<Pair<String, String?>>()
        /**
         * The event collector job of this link; retire cancels it before closing the client.
         */
        internal var pump: Job? = null
    }

    /**
     * Guards remoteLinks and the mutable fields of each link. It is held only for short reads and
     * writes and never across a suspension.
     */
    internal val remoteLinksLock = Any()
    internal val remoteLinks = mutableMapOf<String, RemoteLiveLink>()
    /**
     * One counter for all computers, so generations are unique across links, not just per
     * computer.
     */
    private val linkGenerations = AtomicLong(0)
    /**
     * Computers the user still wants linked. Reconnect loops stop once a computer's entry is gone
     * or replaced by another target object.
     */
    private val wantedTargets = ConcurrentHashMap<String, RemoteTicketReconnectTarget>()
    /**
     * Computer id to the protocol error message that stopped it. While an entry is present,
     * linkTarget refuses to connect.
     */
    private val terminalLatches = ConcurrentHashMap<String, String>()
    /**
     * Joins concurrent linkTarget calls for one computer into a single attempt.
     */
    private val connectCoordinator = RemotePresenceConnectCoordinator<Boolean>()
    /**
     * Decides which ensureRemoteDeviceLinkNow caller owns an attempt and lets the others await its
     * result.
     */
    private val ticketConnects = RemoteTicketConnectCoordinator()
    /**
     * One mutex per streaming route, kept in the map only while in use.
     */
    private val replayLocks = ConcurrentHashMap<StreamingDeltaRoute, Mutex>()
    /**
     * Last device list seen from the manager. presenceTarget builds fallback targets from it.
     */
    private var latestPresence: List<RemoteManagerDeviceListItem> = emptyList()
    /**
     * Compared against every replay token in isCurrentReplayToken and replaced by
     * setLifecycleEpoch.
     */
    @Volatile private var lifecycleEpoch = 0L

    /**
     * Serializes connect, teardown and reconnect of the direct link. teardownLocked and
     * scheduleReconnectLocked expect the caller to hold it.
     */
    internal val lifecycleMutex = Mutex()
    internal var liveConnectionKind: LiveConnectionKind? = null

    /** The single link of the legacy pump; ticket links live in [remoteLinks]. */
    internal var client: RcpClient? = null
    /**
     * Job running the heartbeat and event collection of the direct client.
     */
    private var legacyPump: Job? = null
    /**
     * The direct-link reconnect or startup job, cancelled by disconnect.
     */
    @Volatile private var legacyLinkJob: Job? = null
    /**
     * Streams already begun on the direct link. teardownLocked clears it, so the next direct link
     * begins them again.
     */
    private val legacyProjectionStreams = ConcurrentHashMap.newKeySet<Pair<String, String?>>()

    /**
     * With no replay, events reach only collectors present at emission. Up to 256 can wait in the
     * buffer for a slow collector.
     */
    internal val _events = MutableSharedFlow<RcpEvent>(extraBufferCapacity = EVENT_BUFFER)
    val events: SharedFlow<RcpEvent> = _events.asSharedFlow()
    internal val _scopedEvents = MutableSharedFlow<RemoteConnectionEvent>(extraBufferCapacity = EVENT_BUFFER)
    val scopedEvents: SharedFlow<RemoteConnectionEvent> = _scopedEvents.asSharedFlow()
    internal val legacyProjectionSignals = MutableSharedFlow<RemoteConnectionEvent>(extraBufferCapacity = EVENT_BUFFER)
    internal val scopedEventRelaySequence = AtomicLong(0)
    /**
     * Errors are sent with tryEmit, so when 256 errors are already waiting for a slow collector, a
     * new one is dropped rather than suspending the caller.
     */
    private val _userErrors = MutableSharedFlow<RemoteUserError>(extraBufferCapacity = EVENT_BUFFER)
    val userErrors: SharedFlow<RemoteUserError> = _userErrors.asSharedFlow()

    /**
     * Aggregate over all links. publishRemoteLinkStateLocked recomputes it, and the direct-link
     * path also writes it directly.
     */
    internal val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Offline)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()
    /**
     * Per-computer state; a missing entry means offline.
     */
    private val _computerConnectionStates = MutableStateFlow<Map<String, ConnectionState>>(emptyMap())
    val computerConnectionStates: StateFlow<Map<String, ConnectionState>> = _computerConnectionStates.asStateFlow()
    /**
     * Derived from the computer states through endpointComputerIds and rebuilt on each publish.
     */
    private val _endpointConnectionStates = MutableStateFlow<Map<String, ConnectionState>>(emptyMap())
    val endpointConnectionStates: StateFlow<Map<String, ConnectionState>> = _endpointConnectionStates.asStateFlow()
    private val _connectedComputerIds = MutableStateFlow<Set<String>>(emptySet())
    override val connectedComputerIds: StateFlow<Set<String>> = _connectedComputerIds.asStateFlow()

    internal val _activeComputerId = MutableStateFlow<String?>(null)
    val activeComputerId: StateFlow<String?> = _activeComputerId.asStateFlow()
    internal val _activeEndpointId = MutableStateFlow<String?>(null)
    val activeEndpointId: StateFlow<String?> = _activeEndpointId.asStateFlow()
    internal val _activeSessionId = MutableStateFlow<String?>(null)
    val activeSessionId: StateFlow<String?> = _activeSessionId.asStateFlow()
    private val _lastReconnectReason = MutableStateFlow<String?>(null)
    val lastReconnectReason: StateFlow<String?> = _lastReconnectReason.asStateFlow()

    /** endpointId to the computer whose projection named it. */
    internal val endpointComputerIds = ConcurrentHashMap<String, String>()

    /**
     * Settable only through registerImageTransferPurger; a later call replaces an earlier purger.
     */
    internal var imageTransferPurger: ((ImageTransferPurgeScope) -> Unit)? = null
        private set

    /**
     * Receives flushed deltas. A delta routed with a computer and generation reaches the
     * repository only while that generation is still the computer's link; a delta missing either
     * value always reaches it.
     */
    internal val streamingDeltaBatcher = StreamingDeltaBatcher(scope) { routed ->
        val computerId = routed.computerId
        val generation = routed.linkGeneration
        if (computerId == null || generation == null || isCurrentRemoteGeneration(computerId, generation)) {
            repository.onEvent(routed.event, routed.endpointId, routed.computerId, routed.projectId)
        }
    }

    internal fun registerImageTransferPurger(purger: (ImageTransferPurgeScope) -> Unit) {
        imageTransferPurger = purger
    }

    fun recordReconnectReason(reason: String) {
        _lastReconnectReason.value = reason
    }

    fun reportUserError(
        message: String,
        computerId: String? = null,
        projectId: String? = null,
        endpointId: String? = null,
        sessionId: String? = null,
    ) {
        // tryEmit never suspends, so this is callable from any thread and from non-suspending
        // code.
        _userErrors.tryEmit(RemoteUserError(message, computerId, projectId, endpointId, sessionId))
    }

    fun selectRouteEndpoint(computerId: String, endpointId: String, projectId: String? = null) {
        _activeComputerId.value = computerId
        _activeEndpointId.value = endpointId
        // Remembers the owner, so later calls that name only the endpoint can find the computer.
        endpointComputerIds[endpointId] = computerId
    }

    // ── Links ────────────────────────────────────────────────────

    fun isComputerConnected(computerId: String): Boolean =
        synchronized(remoteLinksLock) { remoteLinks[computerId] != null }

    /**
     * An endpoint that no projection has named yet reads as Offline.
     */
    fun connectionStateForEndpoint(endpointId: String): ConnectionState =
        _endpointConnectionStates.value[endpointId] ?: ConnectionState.Offline

    /**
     * Stricter form: the stored link must hold this very client object and generation, so a
     * collector of an older client never passes.
     */
    internal fun isCurrentRemoteGeneration(computerId: String, target: RcpClient, generation: Long): Boolean =
        synchronized(remoteLinksLock) {
            val link = remoteLinks[computerId]
            link != null && link.client === target && link.generation == generation
        }

    /**
     * Generation-only form, for the batcher and replay tokens, where no client is at hand.
     */
    internal fun isCurrentRemoteGeneration(computerId: String, generation: Long): Boolean =
        synchronized(remoteLinksLock) { remoteLinks[computerId]?.generation == generation }

    /** Runs [block] under the route's replay lock; the lock leaves the map once it is free. */
    internal suspend fun <T> withReplayLock(route: StreamingDeltaRoute, block: suspend () -> T): T =
        replayLocks.withKeyLock(route, block)

    /**
     * Links the computer through a fresh ticket unless a link stands already. Concurrent callers
     * for one computer share one attempt.
     */
    suspend fun connectRemoteDeviceLinkWithRecovery(
        computerId: String,
        endpointId: String?,
        workspaceId: String?,
        routeHint: RemoteRouteHint?,
        hostPublicKeyBase64: String,
        activateRoute: Boolean = true,
    ): Boolean {
        // Recorded as wanted before linking, so a later drop reconnects to exactly this target,
        // even when this first attempt fails.
        val target = RemoteTicketReconnectTarget(computerId, endpointId, workspaceId, routeHint, hostPublicKeyBase64)
        wantedTargets[computerId] = target
        // The active route switches before the connect and stays switched even if the connect then
        // fails.
        if (activateRoute && endpointId != null) selectRouteEndpoint(computerId, endpointId, workspaceId)
        return linkTarget(target)
    }

    /**
     * Links the computer again from the last known target or presence. One caller owns the
     * attempt; later callers wait for its result.
     */
    suspend fun ensureRemoteDeviceLinkNow(computerId: String): Boolean {
        // The target falls back to the presence list. With neither, no attempt is made and the
        // current link state is returned.
        val target = wantedTargets[computerId] ?: presenceTarget(computerId) ?: return isComputerConnected(computerId)
        wantedTargets[computerId] = target
        // begin checks the current link and state: Connected returns at once, Existing awaits
        // another owner's result and Owner runs the attempt itself.
        return when (val gate = ticketConnects.begin(computerId, { isComputerConnected(computerId) }, { isComputerConnectingOrReconnecting(computerId) })) {
            RemoteTicketConnectGate.Connected -> true
            // An attempt already running is joined through the presence coordinator.
            RemoteTicketConnectGate.Connecting -> linkTarget(target)
            is RemoteTicketConnectGate.Existing -> gate.result.await()
            is RemoteTicketConnectGate.Owner -> {
                // complete runs in finally, so waiters receive false instead of hanging when the
                // owner's attempt throws; the owner still sees the exception.
                var linked = false
                try {
                    linked = linkTarget(target)
                } finally {
                    ticketConnects.complete(computerId, gate.result, linked)
                }
                linked
            }
        }
    }

    private fun isComputerConnectingOrReconnecting(computerId: String): Boolean =
        _computerConnectionStates.value[computerId].let { it == ConnectionState.Connecting || it == ConnectionState.Reconnecting }

    private fun presenceTarget(computerId: String): RemoteTicketReconnectTarget? =
        latestPresence.firstOrNull { it.id == computerId }?.let { device ->
            RemoteTicketReconnectTarget(computerId, device.endpoints.firstOrNull()?.id, null, null, device.hostPublicKey)
        }

    private suspend fun linkTarget(target: RemoteTicketReconnectTarget): Boolean =
        connectCoordinator.connect(target.computerId) {
            // Rechecked inside the coordinator, because an earlier attempt it waited on may
            // already have linked.
            if (isComputerConnected(target.computerId)) return@connect true
            // A latched protocol error blocks automatic linking until clearTerminalProtocolLatch;
            // check throws IllegalStateException with this message.
            check(!terminalLatches.containsKey(target.computerId)) { "remote link needs an explicit retry" }
            // Connecting is published before the ticket request, and every failure path below
            // removes the computer's state before rethrowing.
            publishComputerState(target.computerId, ConnectionState.Connecting)
            val connection = try {
                // Fetches a ticket and key pair for the target from the connector.
                connector.create(target)
            } catch (error: Exception) {
                publishComputerState(target.computerId, null)
                throw error
            }
            val client = RcpClient(connection.ticket, connection.keyPair)
            try {
                // The connect is bounded to 20 seconds. A timeout throws
                // TimeoutCancellationException, which mapLinkUnavailableReason reads as
                // CONNECT_TIMEOUT.
                withTimeout(CONNECT_TIMEOUT_MS) { client.connectWithRemoteTicket() }
            } catch (error: Throwable) {
                // On any failure the client and the ticket are released before the error
                // propagates.
                client.disconnect()
                releaseQuietly(connection)
                publishComputerState(target.computerId, null)
                throw error
            }
            // The generation is taken only after a successful connect, so failed attempts consume
            // no numbers.
            val link = RemoteLiveLink(target.computerId, client, linkGenerations.incrementAndGet(), connection, target)
            // put returns any link it displaced, which is retired outside the lock.
            val replaced = synchronized(remoteLinksLock) {
                remoteLinks.put(target.computerId, link).also { liveConnectionKind = LiveConnectionKind.RemoteTicket }
            }
            replaced?.let { retire(it) }
            // The pump collects the client's scoped events. When it ends or is cancelled, pending
            // deltas are flushed under NonCancellable, so a cancelled pump still hands them to the
            // batcher's callback.
            link.pump = scope.launch {
                val collector = RemoteEventCollector(this@ConnectionManager, link.computerId, client, link.generation, this)
                try {
                    client.scopedEvents.collect(collector)
                } finally {
                    kotlinx.coroutines.withContext(kotlinx.coroutines.NonCancellable) { streamingDeltaBatcher.flushAll() }
                }
            }
            // Published after the link is stored, so Connected appears together with the new
            // generation.
            publishRemoteLinkStateLocked()
            // The generation is logged as text because the log map takes string values.
            AppLogger.info("connection", "remote link connected", mapOf("computerId" to target.computerId, "generation" to link.generation.toString()))
            true
        }

    /**
     * Stops a link in order: cancel its pump so no more events are applied, close the socket, then
     * release the ticket in a new coroutine because release suspends.
     */
    private fun retire(link: RemoteLiveLink) {
        link.pump?.cancel()
        link.client.disconnect()
        scope.launch { releaseQuietly(link.connection) }
    }

    /**
     * A failed release is only logged and never reaches the caller.
     */
    private suspend fun releaseQuietly(connection: RemoteTicketReconnectConnection) {
        runCatching { connection.release() }
            .onFailure { error -> AppLogger.warn("connection", "remote ticket release failed", throwable = error) }
    }

    /** A socket of the current link dropped: forget it and link the computer again. */
    internal fun onRemoteWsDropped(computerId: String, target: RcpClient) {
        // Removes the link only when the dropped client is still the stored one. A drop reported
        // by an already replaced client returns here with no effect.
        val link = synchronized(remoteLinksLock) {
            val link = remoteLinks[computerId]?.takeIf { it.client === target } ?: return
            remoteLinks.remove(computerId)
        } ?: return
        // Retired outside the lock; then state is published and reconnection scheduled.
        retire(link)
        publishRemoteLinkStateLocked()
        recordReconnectReason("socket dropped")
        scheduleRemoteReconnect(computerId)
    }

    /**
     * Without a wanted target nothing is scheduled, for example after disconnect cleared the
     * targets.
     */
    private fun scheduleRemoteReconnect(computerId: String) {
        val target = wantedTargets[computerId] ?: return
        publishComputerState(computerId, ConnectionState.Reconnecting)
        scope.launch {
            // Waits 0, 0.5, 2, 5 and 15 seconds before the successive tries, so the first try is
            // immediate.
            for (delayMs in RECONNECT_DELAYS_MS) {
                delay(delayMs)
                // Stops when the wanted target was replaced or removed (an identity check) or
                // another path already linked the computer.
                if (wantedTargets[computerId] !== target || isComputerConnected(computerId)) return@launch
                // runCatching also catches cancellation, so onFailure rethrows it to end the loop.
                // A non-retryable decision clears the computer's state and stops early.
                val linked = runCatching { linkTarget(target) }
                    .onFailure { error ->
                        if (error is CancellationException) throw error
                        AppLogger.warn("connection", "remote reconnect failed", mapOf("computerId" to computerId), error)
                        if (error.remoteTicketRecoveryDecision().action != RemoteTicketRecoveryAction.RETRY) {
                            publishComputerState(computerId, null)
                            return@launch
                        }
                    }
                    .getOrDefault(false)
                // A false or retryable result moves on to the next delay. After the last one the
                // computer's state is removed.
                if (linked) return@launch
            }
            publishComputerState(computerId, null)
        }
    }

    /** Legacy single-link pump: its socket dropped. */
    internal fun onWsDropped(target: RcpClient) {
        // A quick check outside the lock, repeated under it because client may change in between.
        if (target !== client) return
        scope.launch { lifecycleMutex.withLock { if (target === client) scheduleReconnectLocked("socket dropped") } }
    }

    /**
     * Caller holds lifecycleMutex. Only the direct link is cleared; ticket links stay untouched.
     */
    internal fun teardownLocked() {
        legacyPump?.cancel()
        legacyPump = null
        client?.disconnect()
        client = null
        liveConnectionKind = null
        legacyProjectionStreams.clear()
    }

    /**
     * Each try calls connectLegacy, which takes lifecycleMutex itself. The loop runs in a new
     * coroutine, so it waits for the caller to release the mutex instead of deadlocking.
     */
    internal fun scheduleReconnectLocked(reason: String) {
        recordReconnectReason(reason)
        teardownLocked()
        _connectionState.value = ConnectionState.Reconnecting
        legacyLinkJob = scope.launch {
            for (delayMs in RECONNECT_DELAYS_MS) {
                delay(delayMs)
                // Any thrown error counts as a failed try, and the loop moves on to the next
                // delay.
                if (runCatching { connectLegacy() }.getOrDefault(false)) return@launch
            }
            _connectionState.value = ConnectionState.Offline
        }
    }

    /**
     * Direct (legacy) link: pairs with the computer of [qrContent] and stores the pairing, or,
     * without it, links again with the stored pairing. Its events go through [EventCollector]
     * and [runHeartbeat] watches it.
     */
    suspend fun connectLegacy(qrContent: String? = null): Boolean = lifecycleMutex.withLock {
        val store = PairingStore.get(appContext)
        // Without a QR code and without a stored pairing, returns false and leaves the current
        // link alone.
        val target = if (qrContent != null) RcpClient(qrContent) else RcpClient(store.load() ?: return@withLock false)
        // The old direct link is dropped before the new connect, so a failed connect leaves no
        // direct link and state Offline.
        teardownLocked()
        _connectionState.value = ConnectionState.Connecting
        try {
            withTimeout(CONNECT_TIMEOUT_MS) { if (qrContent != null) target.connect() else target.connectWithPairing() }
        } catch (error: Throwable) {
            target.disconnect()
            _connectionState.value = ConnectionState.Offline
            throw error
        }
        if (qrContent != null) {
            // Only a pairing made from a QR code is saved. Its four fields must be set by the
            // completed connect, or the !! throws NullPointerException.
            store.save(Pairing(target.relayUrl!!, target.channelId!!, target.agentPubKeyB64!!, target.ourPrivateKeyB64!!))
        }
        client = target
        liveConnectionKind = LiveConnectionKind.Legacy
        _connectionState.value = ConnectionState.Connected
        // The heartbeat runs as a child of the pump, so cancelling legacyPump stops both.
        legacyPump = scope.launch {
            launch { runHeartbeat(target, this@ConnectionManager) }
            target.events.collect(EventCollector(target, this@ConnectionManager, this))
        }
        true
    }

    /** Starts the legacy projection stream once per link, endpoint and project. */
    internal suspend fun ensureProjectionStream(endpointId: String, computerId: String, projectId: String?) {
        // add returns false for a known pair, so each stream begins once per direct link until
        // teardown clears the set.
        if (legacyProjectionStreams.add(endpointId to projectId)) repository.beginProjectionStream(endpointId, computerId, projectId)
    }

    /**
     * Latches first, so a concurrent linkTarget fails its check. Then the link is dropped, state
     * is published, the computer is marked NeedsRescan and the message is surfaced.
     */
    internal fun latchTerminalProtocolError(computerId: String, message: String) {
        terminalLatches[computerId] = message
        val link = synchronized(remoteLinksLock) { remoteLinks.remove(computerId) }
        link?.let(::retire)
        publishRemoteLinkStateLocked()
        publishComputerState(computerId, ConnectionState.NeedsRescan(message))
        reportUserError(message.ifBlank { "protocol error" }, computerId = computerId)
    }

    override fun hasTerminalProtocolLatch(computerId: String): Boolean = terminalLatches.containsKey(computerId)

    override fun clearTerminalProtocolLatch(computerId: String) {
        terminalLatches.remove(computerId)
    }

    /**
     * Throws IllegalStateException when a projection arriving on one computer's link names another
     * computer.
     */
    internal fun requireProjectionComputer(link: RemoteLiveLink, computerId: String) {
        check(link.computerId == computerId) { "projection names computer $computerId on the link of ${link.computerId}" }
    }

    /** Starts a projection stream once per link, endpoint and project. */
    internal suspend fun ensureProjectionStream(link: RemoteLiveLink, endpointId: String, computerId: String, projectId: String?) {
        // The set is changed under remoteLinksLock, while the suspending repository call runs
        // outside it.
        val fresh = synchronized(remoteLinksLock) { link.projectionStreams.add(endpointId to projectId) }
        if (fresh) repository.beginProjectionStream(endpointId, computerId, projectId)
    }

    /**
     * Projection events carry their own project id; every other event takes the one expected for
     * the link. eventScopedEndpointId below follows the same rule.
     */
    internal fun eventScopedProjectId(event: RcpEvent, expectedProjectId: String?): String? = when (event) {
        is RcpEvent.SessionProjectionSnapshot -> event.projectId
        is RcpEvent.SessionProjectionUpdated -> event.projectId
        else -> expectedProjectId
    }

    internal fun eventScopedEndpointId(event: RcpEvent, fallbackEndpointId: String?): String? = when (event) {
        is RcpEvent.SessionProjectionSnapshot -> event.endpointId
        is RcpEvent.SessionProjectionUpdated -> event.endpointId
        else -> fallbackEndpointId
    }

    /** Applies a live event of a current link; streaming deltas go through the batcher. */
    internal suspend fun applyStreamingEvent(
        computerId: String,
        target: RcpClient,
        generation: Long,
        event: RcpEvent,
        endpointId: String?,
        projectId: String?,
    ) {
        // Events from a replaced link or client stop here.
        if (!isCurrentRemoteGeneration(computerId, target, generation)) return
        // offer takes a streaming delta into the batcher. Any other event first flushes the
        // pending deltas that must precede it and is then applied, which keeps order.
        if (!streamingDeltaBatcher.offer(event, endpointId, computerId, projectId, generation)) {
            streamingDeltaBatcher.flushBefore(event, endpointId, computerId, projectId, generation)
            repository.onEvent(event, endpointId, computerId, projectId)
        }
    }

    /**
     * Direct-link form: it has no generation, so no staleness check, and the route carries no
     * project.
     */
    internal suspend fun applyEvent(event: RcpEvent, endpointId: String?, computerId: String?) {
        if (!streamingDeltaBatcher.offer(event, endpointId, computerId, null)) {
            streamingDeltaBatcher.flushBefore(event, endpointId, computerId, null)
            repository.onEvent(event, endpointId, computerId, null)
        }
    }

    internal fun publishRemoteLinkStateLocked() {
        // Snapshot under the lock; all state is computed outside it.
        val links = synchronized(remoteLinksLock) { remoteLinks.values.toList() }
        val connected = links.mapTo(linkedSetOf()) { it.computerId }
        _connectedComputerIds.value = connected
        // Old Connected entries are dropped and current links added back, so a computer whose link
        // is gone loses Connected while its Connecting, Reconnecting or NeedsRescan entries stay.
        _computerConnectionStates.update { states ->
            states.filterValues { it !is ConnectionState.Connected } + connected.associateWith { ConnectionState.Connected }
        }
        // Rebuilt for every known endpoint. An endpoint whose computer has no entry reads Offline.
        _endpointConnectionStates.value = endpointComputerIds.entries
            .associate { (endpointId, computerId) -> endpointId to (_computerConnectionStates.value[computerId] ?: ConnectionState.Offline) }
        // Precedence: any ticket link or the direct client gives Connected, then any Reconnecting,
        // then any Connecting, else Offline. For example, one computer Reconnecting and another
        // Connecting gives Reconnecting.
        _connectionState.value = when {
            connected.isNotEmpty() -> ConnectionState.Connected
            client != null -> ConnectionState.Connected
            _computerConnectionStates.value.values.any { it == ConnectionState.Reconnecting } -> ConnectionState.Reconnecting
            _computerConnectionStates.value.values.any { it == ConnectionState.Connecting } -> ConnectionState.Connecting
            else -> ConnectionState.Offline
        }
    }

    /**
     * A null state removes the entry, which reads as offline. Every change republishes the derived
     * flows.
     */
    private fun publishComputerState(computerId: String, state: ConnectionState?) {
        _computerConnectionStates.update { states ->
            if (state == null) states - computerId else states + (computerId to state)
        }
        publishRemoteLinkStateLocked()
    }

    /** Drops every link and forgets the wanted computers (sign-out). */
    fun disconnect() {
        // Cleared first, so reconnect loops and presence checks find no wanted computer.
        wantedTargets.clear()
        val links = synchronized(remoteLinksLock) { remoteLinks.values.toList().also { remoteLinks.clear() } }
        links.forEach(::retire)
        _computerConnectionStates.value = emptyMap()
        publishRemoteLinkStateLocked()
        // Direct-link teardown needs lifecycleMutex, so it runs later in a coroutine. The ticket
        // links are already gone when this function returns.
        scope.launch {
            lifecycleMutex.withLock {
                legacyLinkJob?.cancel()
                teardownLocked()
                publishRemoteLinkStateLocked()
            }
        }
    }

    /**
     * Throws IllegalStateException when the computer has no ticket link. The direct client is
     * never returned here.
     */
    private fun requireClient(computerId: String): RcpClient =
        synchronized(remoteLinksLock) { remoteLinks[computerId]?.client }
            ?: throw IllegalStateException("computer $computerId is not connected")

    /**
     * Looks up the computer from the endpoint map, else uses the active computer; with neither it
     * throws.
     */
    private fun requireEndpointClient(endpointId: String): Pair<String, RcpClient> {
        val computerId = endpointComputerIds[endpointId]
            ?: _activeComputerId.value
            ?: throw IllegalStateException("endpoint $endpointId has no computer")
        return computerId to requireClient(computerId)
    }

    // ── Image transfers ──────────────────────────────────────────

    /** The computer serving a cached session id: named in it, or known from its endpoint. */
    private fun sessionComputerId(sessionId: String): String? =
        remoteSessionComputerId(sessionId)
            ?: remoteSessionEndpointId(sessionId)?.let { endpointComputerIds[it] }
            ?: _activeComputerId.value

    /** A lease on the link that serves [sessionId]; it goes stale when that link is replaced. */
    internal fun imagePreviewLinkLease(sessionId: String): ImagePreviewLinkLease? {
        // No known computer means no lease. A lease pins the computer and the generation at this
        // moment.
        val computerId = sessionComputerId(sessionId) ?: return null
        return synchronized(remoteLinksLock) { remoteLinks[computerId] }?.let { ImagePreviewLinkLease(it.computerId, it.generation) }
    }

    internal fun transferLinkLease(sessionId: String): ImagePreviewLinkLease? = imagePreviewLinkLease(sessionId)

    /**
     * The key changes with every new link: computer c1 on generation 7 gives c1#7.
     */
    internal fun transferLinkKey(sessionId: String): String? =
        imagePreviewLinkLease(sessionId)?.let { "${it.computerId}#${it.generation}" }

    internal fun requireImageTransferClient(computerId: String?, endpointId: String?): RcpClient {
        // The owner comes from the computer id, then the endpoint map, then the active computer.
        // With none, ImageTransferOfflineException is thrown.
        val owner = computerId ?: endpointId?.let { endpointComputerIds[it] } ?: _activeComputerId.value
        return requireClient(owner ?: throw ImageTransferOfflineException("image transfer link is offline"))
    }

    internal fun checkCurrentTransferLease(lease: ImagePreviewLinkLease, client: RcpClient) {
        // Fails once the link the lease was taken on has been replaced or removed.
        if (!isCurrentRemoteGeneration(lease.computerId, client, lease.generation)) throw ImageTransferOfflineException("image transfer link is offline")
    }

    internal suspend fun fetchImagePreviewChunk(
        sessionId: String,
        fileId: String,
        offset: Long,
        previewVersion: String?,
        lease: ImagePreviewLinkLease,
    ): ValidatedImagePreviewChunk {
        val client = requireImageTransferClient(remoteSessionComputerId(sessionId), remoteSessionEndpointId(sessionId))
        // Checked before and after the fetch, so a chunk fetched over a link replaced mid-request
        // is rejected.
        checkCurrentTransferLease(lease, client)
        val chunk = client.imagePreviewFetchChunk(remoteSessionProtocolId(sessionId), fileId, offset, previewVersion)
        checkCurrentTransferLease(lease, client)
        return chunk
    }

    /** Reloads a cached session from its computer, which refreshes its image sources. */
    internal suspend fun loadSession(sessionId: String) {
        val computerId = sessionComputerId(sessionId) ?: throw ImageTransferOfflineException("image transfer link is offline")
        // The endpoint comes from the cached id, else any endpoint known for that computer, else
        // the active endpoint.
        val endpointId = remoteSessionEndpointId(sessionId)
            ?: endpointComputerIds.entries.firstOrNull { it.value == computerId }?.key
            ?: _activeEndpointId.value
            ?: throw ImageTransferOfflineException("image transfer link is offline")
        // Merges into the latest window without a replay token, so its batcher route has no
        // generation.
        loadSessionReplay(
            computerId,
            remoteSessionProjectId(sessionId).orEmpty(),
            endpointId,
            remoteSessionProtocolId(sessionId),
            HistoryApplyMode.MERGE_LATEST_WINDOW,
            null,
        )
    }

    // ── Presence and the lifecycle gateway ──────────────────────

    override suspend fun refreshRemoteDevicePresence(): List<RemoteManagerDeviceListItem> =
        connector.discoverDevices().also { latestPresence = it }

    override fun ensureRemoteDeviceLinksFromPresence(devices: List<RemoteManagerDeviceListItem>) {
        // Stored before filtering, so presenceTarget sees the new list even for computers not
        // relinked here.
        latestPresence = devices
        // Wanted computers that came back online are linked again.
        devices.filter { it.status == "online" && wantedTargets.containsKey(it.id) && !isComputerConnected(it.id) }
            .forEach { device -> scope.launch { runCatching { ensureRemoteDeviceLinkNow(device.id) } } }
    }

    /**
     * True only when the list holds an online entry for that computer.
     */
    override fun hasFreshRemotePresenceTarget(computerId: String, devices: List<RemoteManagerDeviceListItem>): Boolean =
        devices.any { it.id == computerId && it.status == "online" }

    override suspend fun ensureReady(
        computerId: String,
        cause: RemoteLifecycleCause,
        lifecycleEpoch: Long,
        allowTicketRecovery: Boolean,
    ): EnsureReadyResult {
        // A latched protocol error returns at once as not retryable.
        if (hasTerminalProtocolLatch(computerId)) {
            return EnsureReadyResult.Unavailable(LinkUnavailableReason.PROTOCOL_ERROR, retryable = false)
        }
        val link = synchronized(remoteLinksLock) { remoteLinks[computerId] }
        if (link != null) {
            // A link not marked for probing is reused without a ping.
            if (!link.healthProbeRequired) return EnsureReadyResult.Ready(lease(link), reused = true)
            // The ping is bounded to 5 seconds; an error, a timeout or a not-ok reply all count as
            // dead.
            val alive = withTimeoutOrNull(PROBE_TIMEOUT_MS) { runCatching { link.client.ping().ok }.getOrDefault(false) } == true
            if (alive) {
                synchronized(remoteLinksLock) {
                    link.healthProbeRequired = false
                    link.verifiedAt = Instant.now().toString()
                }
                return EnsureReadyResult.Ready(lease(link), reused = true)
            }
            // A dead link is handled like a dropped socket, which also schedules reconnection when
            // the computer is wanted.
            onRemoteWsDropped(computerId, link.client)
            if (!allowTicketRecovery) return EnsureReadyResult.Unavailable(LinkUnavailableReason.PROBE_TIMEOUT, retryable = true)
        } else if (!allowTicketRecovery) {
            return EnsureReadyResult.Unavailable(LinkUnavailableReason.PROBE_TIMEOUT, retryable = true)
        }
        // Links again. A success without a stored link reads as CONNECT_TIMEOUT; a false result
        // reads as an offline computer.
        return try {
            if (ensureRemoteDeviceLinkNow(computerId)) {
                val fresh = synchronized(remoteLinksLock) { remoteLinks[computerId] }
                    ?: return EnsureReadyResult.Unavailable(LinkUnavailableReason.CONNECT_TIMEOUT, retryable = true)
                EnsureReadyResult.Ready(lease(fresh), reused = false)
            } else {
                EnsureReadyResult.Unavailable(LinkUnavailableReason.COMPUTER_OFFLINE, retryable = false)
            }
        } catch (error: CancellationException) {
            // Cancellation passes through. Other errors map to a reason and are retryable only
            // when the recovery decision is RETRY.
            throw error
        } catch (error: Exception) {
            EnsureReadyResult.Unavailable(
                error.mapLinkUnavailableReason(),
                error.remoteTicketRecoveryDecision().action == RemoteTicketRecoveryAction.RETRY,
            )
        }
    }

    /**
     * Read under the lock because ensureReady can restamp verifiedAt.
     */
    private fun lease(link: RemoteLiveLink): LinkLease =
        synchronized(remoteLinksLock) { LinkLease(link.computerId, link.generation, link.verifiedAt) }

    /**
     * A token is current only for the same lifecycle epoch and the computer's current generation.
     */
    override fun isCurrentReplayToken(computerId: String, token: ReplayToken): Boolean =
        token.lifecycleEpoch == lifecycleEpoch && isCurrentRemoteGeneration(computerId, token.linkGeneration)

    override fun currentLinkLease(computerId: String): LinkLease? =
        synchronized(remoteLinksLock) { remoteLinks[computerId] }?.let(::lease)

    /**
     * Null when the link is gone or the generation no longer matches.
     */
    override fun currentLinkEventCursor(computerId: String, generation: Long): Long? =
        synchronized(remoteLinksLock) { remoteLinks[computerId]?.takeIf { it.generation == generation }?.eventCursor }

    override fun invalidateLinkHealth(computerId: String, generation: Long) {
        synchronized(remoteLinksLock) {
            remoteLinks[computerId]?.takeIf { it.generation == generation }?.healthProbeRequired = true
        }
    }

    /**
     * With no cutoff every link is marked; otherwise only links last heard before it. A cutoff of
     * 10000 marks a link last heard at 9000 but not one heard at 12000.
     */
    override fun requireForegroundHealthProbe(lifecycleEpoch: Long, staleBeforeMillis: Long?) {
        synchronized(remoteLinksLock) {
            remoteLinks.values
                .filter { staleBeforeMillis == null || it.lastAuthenticatedReceiveAtMillis < staleBeforeMillis }
                .forEach { it.healthProbeRequired = true }
        }
    }

    override fun invalidateNetworkFingerprint(fingerprint: String) {
        // Any network change marks every link for a probe.
        synchronized(remoteLinksLock) { remoteLinks.values.forEach { it.healthProbeRequired = true } }
    }

    override fun setLifecycleEpoch(epoch: Long) {
        lifecycleEpoch = epoch
    }

    // ── Sessions ─────────────────────────────────────────────────

    /** Loads the latest history window into Room and subscribes the link to the session. */
    suspend fun loadSessionReplay(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        mode: HistoryApplyMode,
        replayToken: ReplayToken?,
    ): SessionLoadResult {
        // Throws before anything is recorded when the computer has no link.
        val target = requireClient(computerId)
        endpointComputerIds[endpointId] = computerId
        // Requests one page of 50 messages; a blank project id goes out as null.
        val result = target.sessionLoad(
            sessionId,
            endpointId,
            rcpSessionLoadProjectId(projectId),
            HISTORY_PAGE_SIZE,
            replayToken?.diagnosticId,
            projectId,
        )
        // The route carries the token's generation when there is one.
        val route = StreamingDeltaRoute(sessionId, endpointId, computerId, projectId, replayToken?.linkGeneration)
        // Under the route lock, pending deltas of the session are flushed before history is
        // applied, so they land ahead of the loaded window.
        withReplayLock(route) {
            streamingDeltaBatcher.flushSession(sessionId, endpointId, computerId, projectId)
            repository.applyHistory(sessionId, result.messages, mode, endpointId, computerId, projectId, result.hasMore)
            result.session?.let { summary ->
                repository.applySessionList(listOf(summary), endpointId, null, computerId, projectId)
            }
        }
        return result
    }

    suspend fun loadOlderMessages(
        computerId: String,
        projectId: String,
        endpointId: String,
        sessionId: String,
        beforeMessageId: String,
    ): SessionMessagesLoadOlderResult {
        // The window is captured before the request, so the page is prepended to the window as it
        // stood when loading began.
        val cacheId = remoteSessionCacheId(computerId, projectId, endpointId, sessionId)
        val window = repository.captureHistoryWindow(cacheId)
        val result = requireClient(computerId).sessionMessagesLoadOlder(
            sessionId = sessionId,
            beforeMessageId = beforeMessageId,
            endpointId = endpointId,
            projectId = rcpSessionLoadProjectId(projectId),
            limit = HISTORY_PAGE_SIZE,
        )
        repository.prependHistoryPage(window, result.messages)
        return result
    }

    suspend fun submit(endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment> = emptyList()): String =
        requireEndpointClient(endpointId).second.submit(sessionId, text, clientMessageId, attachments).runId

    suspend fun submit(computerId: String, projectId: String, endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): String =
        requireClient(computerId).submit(sessionId, text, clientMessageId, attachments).runId

    suspend fun createSessionAndSubmit(
        endpointId: String,
        projectId: String?,
        workspaceRootHash: String?,
        message: String,
        clientMessageId: String?,
        currentModeId: String?,
        goalObjective: String?,
        selectedProviderId: String?,
        selectedModelId: String?,
        reasoningEffort: String?,
        toolApprovalMode: String?,
        attachments: List<OutgoingAttachment> = emptyList(),
    ): SessionCreateAndSubmitResult {
        // The computer is resolved from the endpoint; the created session is written to the
        // repository at once.
        val (computerId, target) = requireEndpointClient(endpointId)
        val result = target.sessionCreateAndSubmit(
            message, workspaceRootHash, endpointId, projectId, clientMessageId, currentModeId, goalObjective,
            selectedProviderId, selectedModelId, reasoningEffort, toolApprovalMode, attachments,
        )
        repository.applySessionList(listOf(result.session), endpointId, null, computerId, projectId)
        return result
    }

    /**
     * These three capability checks only ask whether the computer has a ticket link.
     */
    fun supportsSessionSteer(computerId: String, endpointId: String): Boolean = isComputerConnected(computerId)

    fun supportsNewSessionAttachments(computerId: String, endpointId: String): Boolean = isComputerConnected(computerId)

    fun supportsProviderSettings(computerId: String): Boolean = isComputerConnected(computerId)

    suspend fun steer(endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): Boolean =
        requireEndpointClient(endpointId).second.steer(sessionId, text, clientMessageId, attachments).accepted

    suspend fun steer(computerId: String, projectId: String, endpointId: String, sessionId: String, text: String, clientMessageId: String, attachments: List<OutgoingAttachment>): Boolean =
        requireClient(computerId).steer(sessionId, text, clientMessageId, attachments).accepted

    suspend fun resolvePermission(endpointId: String, sessionId: String, requestId: String, decision: String, remember: Boolean) {
        requireEndpointClient(endpointId).second.permissionResponse(sessionId, requestId, decision, remember)
    }

    suspend fun cancelRun(endpointId: String, sessionId: String) {
        requireEndpointClient(endpointId).second.cancel(sessionId)
    }

    suspend fun cancelActivity(endpointId: String, sessionId: String, activityId: String, kind: String) {
        requireEndpointClient(endpointId).second.cancelActivity(sessionId, activityId, kind)
    }

    suspend fun answerAsk(endpointId: String, sessionId: String, askId: String, answers: Map<String, List<String>>) {
        requireEndpointClient(endpointId).second.askResponse(sessionId, askId, answers)
    }

    suspend fun cancelAsk(endpointId: String, sessionId: String, askId: String) {
        requireEndpointClient(endpointId).second.askCancel(sessionId, askId)
    }

    suspend fun sessionSettings(computerId: String, projectId: String, endpointId: String, sessionId: String): SessionSettingsResult =
        requireClient(computerId).sessionSettings(sessionId)

    suspend fun modelList(computerId: String, projectId: String, endpointId: String, sessionId: String, refresh: Boolean = false): ModelListResult =
        requireClient(computerId).modelList(sessionId, refresh)

    suspend fun modelListForProject(projectId: String, endpointId: String, workspaceRootHash: String, forceRefresh: Boolean = false): ModelListResult =
        requireEndpointClient(endpointId).second.modelListForProject(projectId, endpointId, workspaceRootHash, forceRefresh)

    suspend fun setToolPermission(computerId: String, projectId: String, endpointId: String, sessionId: String, toolApprovalMode: String): SessionSetToolPermissionResult =
        requireClient(computerId).setToolPermission(sessionId, toolApprovalMode)

    suspend fun setSessionModel(computerId: String, projectId: String, endpointId: String, sessionId: String, providerId: String, modelId: String) {
        requireClient(computerId).setSessionModel(sessionId, providerId, modelId)
    }

    suspend fun setReasoningEffort(computerId: String, projectId: String, endpointId: String, sessionId: String, modelId: String, effort: String) {
        requireClient(computerId).setReasoningEffort(sessionId, modelId, effort)
    }

    suspend fun setServiceTier(computerId: String, projectId: String, endpointId: String, sessionId: String, modelId: String, serviceTier: String) {
        requireClient(computerId).setServiceTier(sessionId, modelId, serviceTier)
    }

    suspend fun setSessionMode(computerId: String, projectId: String, endpointId: String, sessionId: String, mode: String, goalObjective: String?): SessionSetModeResult =
        requireClient(computerId).setSessionMode(sessionId, mode, goalObjective)

    suspend fun fileHistoryDiff(computerId: String, projectId: String, endpointId: String, sessionId: String, anchorMessageId: String, path: String) =
        requireClient(computerId).fileHistoryDiff(sessionId, anchorMessageId, path)

    suspend fun rewindFileHistory(computerId: String, projectId: String, endpointId: String, sessionId: String, anchorMessageId: String, mutationId: String, expectedRevision: Long): RcpFileHistoryMutationResult =
        requireClient(computerId).fileHistoryRewind(sessionId, anchorMessageId, mutationId, expectedRevision)

    suspend fun reapplyFileHistory(computerId: String, projectId: String, endpointId: String, sessionId: String, anchorMessageId: String, mutationId: String, expectedRevision: Long): RcpFileHistoryMutationResult =
        requireClient(computerId).fileHistoryReapply(sessionId, anchorMessageId, mutationId, expectedRevision)

    /** Fetches a session file over the link that serves the session's computer. */
    suspend fun fetchFileBytes(sessionId: String, fileId: String): ByteArray {
        // Throws when no computer is known for the session, and requireClient throws when that
        // computer has no link.
        val computerId = sessionComputerId(sessionId) ?: throw IllegalStateException("no computer serves $sessionId")
        return requireClient(computerId).fileFetch(remoteSessionProtocolId(sessionId), fileId)
    }

    suspend fun providerSettingsList(computerId: String): ProviderSettingsSnapshot =
        requireClient(computerId).providerSettingsList()

    suspend fun setProviderEnabled(computerId: String, providerId: String, enabled: Boolean, expectedVersion: Long, requestId: String): ProviderSettingsMutationResult =
        requireClient(computerId).setProviderEnabled(providerId, enabled, expectedVersion, requestId)

    suspend fun setProviderModelEnabled(computerId: String, providerId: String, modelId: String, enabled: Boolean, expectedVersion: Long, requestId: String): ProviderSettingsMutationResult =
        requireClient(computerId).setProviderModelEnabled(providerId, modelId, enabled, expectedVersion, requestId)

    suspend fun refreshProviderSettings(computerId: String, providerId: String, expectedVersion: Long, requestId: String): ProviderSettingsMutationResult =
        requireClient(computerId).refreshProviderSettings(providerId, expectedVersion, requestId)

    /** Claims a pair code for this phone with the signed-in session. */
    internal suspend fun claimRemotePairCode(session: RemoteAuthSession, pairCode: String): RemoteAuthorizedClient =
        RemoteManagerClient(RemoteConfig.manager.baseUrl, session.accessToken)
            .claimPairIntent(pairCode, RemoteClientDeviceStore.get(appContext).loadOrCreate())

    // Last in the class, so every field above is set before the launch can read it.
    init {
        // A stored direct pairing is linked again when the manager starts.
        legacyLinkJob = scope.launch {
            // A failure is only logged. Without a stored pairing connectLegacy returns false and
            // nothing links.
            runCatching { connectLegacy() }
                .onFailure { error -> AppLogger.warn("connection", "stored pairing not linked", throwable = error) }
        }
    }

    companion object {
        private const val EVENT_BUFFER = 256
        private const val HISTORY_PAGE_SIZE = 50
        private const val CONNECT_TIMEOUT_MS = 20_000L
        private const val PROBE_TIMEOUT_MS = 5_000L
        /**
         * Five tries with growing waits, 22.5 seconds of waiting in all before giving up.
         */
        private val RECONNECT_DELAYS_MS = listOf(0L, 500L, 2_000L, 5_000L, 15_000L)

        @Volatile
        private var instance: ConnectionManager? = null

        /**
         * Double-checked: a volatile read first, then build under the lock only when still null.
         */
        fun get(context: Context): ConnectionManager =
            instance ?: synchronized(this) {
                instance ?: ConnectionManager(context.applicationContext).also { instance = it }
            }

        fun getInstance(context: Context): ConnectionManager = get(context)

        /** The manager once built; null before anything asked for it. */
        val shared: ConnectionManager? get() = instance
    }
}

/** The session an event belongs to, used to route it and its streaming deltas. */
internal fun RcpEvent.sessionIdForRoute(): String? = sessionId()

/** Streaming deltas of a named session are batched on this route; other events are not. */
internal fun streamingDeltaRoute(
    event: RcpEvent,
    endpointId: String?,
    computerId: String?,
    projectId: String?,
    linkGeneration: Long?,
): StreamingDeltaRoute? {
    // Only text and thinking deltas are batched, and only when they name a session.
    if (event !is RcpEvent.TextDelta && event !is RcpEvent.ThinkingDelta) return null
    val sessionId = event.sessionIdForRoute() ?: return null
    return StreamingDeltaRoute(sessionId, endpointId, computerId, projectId, linkGeneration)
}

/** Local link events stay inside the manager; everything the host sent reaches the flows. */
internal fun RcpEvent.shouldRebroadcastLiveEvent(): Boolean =
    this !is RcpEvent.Connected && this !is RcpEvent.Disconnected

/** session.load takes the project id as the host knows it: blank means none. */
internal fun rcpSessionLoadProjectId(projectId: String?): String? = projectId?.takeIf { it.isNotBlank() }

/**
 * Walks the cause chain and takes the first category that matches, in this order, so a
 * configuration error anywhere wins over an auth error. An IOException wrapping an Http manager
 * error gives MANAGER_UNREACHABLE.
 */
internal fun Throwable.mapLinkUnavailableReason(): LinkUnavailableReason {
    val chain = generateSequence(this) { it.linkUnavailableCause() }.toList()
    return when {
        chain.any { it is RemoteTicketConfigurationException } -> LinkUnavailableReason.CONFIGURATION_ERROR
        chain.any { it is RemoteManagerError.Unauthorized || it.message == "remote auth required" } -> LinkUnavailableReason.AUTH_REQUIRED
        chain.any { it is RemoteManagerError.Forbidden } -> LinkUnavailableReason.NOT_PAIRED
        chain.any { it is RemoteManagerError.Http } -> LinkUnavailableReason.MANAGER_UNREACHABLE
        chain.any { it is RcpFrameProtocolException || it is RemoteSessionLoadProtocolException } -> LinkUnavailableReason.PROTOCOL_ERROR
        // An error matching none of the categories falls back to CONNECT_TIMEOUT.
        chain.any { it is TimeoutCancellationException || it is RemoteTicketConnectPendingException } -> LinkUnavailableReason.CONNECT_TIMEOUT
        chain.any { it is IOException } -> LinkUnavailableReason.NETWORK_UNAVAILABLE
        else -> LinkUnavailableReason.CONNECT_TIMEOUT
    }
}

internal fun Throwable.remoteTicketRecoveryDecision(): RemoteTicketRecoveryDecision {
    // The first manager error found along the cause chain decides.
    val managerError = generateSequence(this) { it.managerErrorCause() }.firstOrNull { it.isRemoteManagerError() } as RemoteManagerError?
    return when (managerError) {
        RemoteManagerError.Unauthorized -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_AUTH)
        is RemoteManagerError.Forbidden -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_NOT_PAIRED)
        is RemoteManagerError.Http -> when {
            // 404 stops as offline; 408, 429 and 5xx retry, passing any retry-after; other
            // statuses stop as configuration. So 503 retries and 400 stops.
            managerError.status == 404 -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_OFFLINE)
            managerError.status == 408 || managerError.status == 429 || managerError.status >= 500 ->
                RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.RETRY, managerError.retryAfterMillis)
            else -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_CONFIGURATION)
        }
        // With no manager error, the link reason decides: configuration, auth and protocol errors
        // stop, and everything else retries.
        null -> when (mapLinkUnavailableReason()) {
            LinkUnavailableReason.CONFIGURATION_ERROR -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_CONFIGURATION)
            LinkUnavailableReason.AUTH_REQUIRED -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_AUTH)
            LinkUnavailableReason.PROTOCOL_ERROR -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.STOP_CONFIGURATION)
            else -> RemoteTicketRecoveryDecision(RemoteTicketRecoveryAction.RETRY)
        }
    }
}

/**
 * Runs [block]; on a manager 401 it refreshes the credentials once and runs it again. A second
 * 401 clears the session ([onRejected]) and propagates.
 */
internal suspend fun <T> retryRemoteManagerUnauthorizedOnce(
    block: suspend () -> T,
    refresh: suspend () -> Unit,
    onRejected: () -> Unit,
): T = try {
    // Only Unauthorized triggers the refresh. Other errors, and any error thrown by refresh
    // itself, propagate unchanged.
    block()
} catch (error: RemoteManagerError.Unauthorized) {
    refresh()
    try {
        block()
    } catch (again: RemoteManagerError.Unauthorized) {
        onRejected()
        throw again
    }
}
