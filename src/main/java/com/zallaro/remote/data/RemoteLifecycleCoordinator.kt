/*
 * Turns app lifecycle signals (launch, background, foreground, network change, maintenance, user
 * retry) into link work on a RemoteLifecycleLinkGateway. A single lock guards the epoch counter,
 * foreground flag, replay admissions, visible-chat registrations and presence cache, and gateway
 * calls are made outside it. Foregrounding and user retry each bump the lifecycle epoch, push it
 * to the gateway and to lifecycleEpoch, and drop older replay admissions. A replay token stays
 * current only while the app is foreground, the epoch is unchanged and the gateway still accepts
 * it. Presence fetches are single-flight and cached for 30 seconds. Each signal emits an intent
 * and may launch background readiness checks.
 */
package com.zallaro.remote.data

import android.content.Context
import android.os.SystemClock
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.logging.AppLogger
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Age limit below which a cached presence list is reused instead of fetched again.
 */
const val REMOTE_PRESENCE_FRESHNESS_MS = 30_000L

/**
 * Returns false when no success is recorded, when the clock reads earlier than the success, or
 * when the age has reached the limit. For example, with a success at 1000, a now of 30999 gives
 * age 29999, which is fresh, while a now of 31000 is stale.
 */
fun isRemotePresenceFresh(lastSuccessAtMillis: Long?, nowMillis: Long): Boolean =
    lastSuccessAtMillis != null &&
        nowMillis >= lastSuccessAtMillis &&
        nowMillis - lastSuccessAtMillis < REMOTE_PRESENCE_FRESHNESS_MS

/**
 * The default clock uses elapsedRealtime, which keeps counting during deep sleep. The
 * SupervisorJob scope keeps one failed launched task from cancelling the others.
 */
class RemoteLifecycleCoordinator(
    private val connection: RemoteLifecycleLinkGateway,
    private val hasAuth: () -> Boolean,
    private val clock: RemoteMonotonicClock = RemoteMonotonicClock(SystemClock::elapsedRealtime),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /**
     * Guards every mutable field below. The flows are not guarded by it.
     */
    private val lock = Any()
    /**
     * Only onForeground and retryComputer increment this. onBackground only announces the next
     * value to the gateway.
     */
    private var lifecycleEpochValue = 0L
    /**
     * Starts true. While it is false, replay admission is refused and every token counts as not
     * current.
     */
    private var foreground = true
    /**
     * Tracks in-flight replay admissions per route. It is only touched under the lock.
     */
    private val replayAdmissions = ReplayAdmissionTracker()
    /**
     * Maps a registration id to its route key. Several registrations may share one route key.
     */
    private val visibleChats = LinkedHashMap<UUID, String>()
    /**
     * Keeps the earliest background time when onBackground is called repeatedly.
     */
    private var backgroundedAtMillis: Long? = null
    /**
     * Lets onNetworkChanged ignore repeated reports of the same network.
     */
    private var networkFingerprint: String? = null
    /**
     * Success time and result of the last presence fetch. Together they form the 30-second cache.
     */
    private var lastPresenceSuccessAt: Long? = null
    private var latestPresence: List<RemoteManagerDeviceListItem>? = null
    /**
     * The shared result of the fetch now running. Concurrent callers await it instead of starting
     * their own fetch.
     */
    private var presenceInFlight: CompletableDeferred<List<RemoteManagerDeviceListItem>>? = null
    /**
     * Published only after foregrounding or a user retry. Backgrounding does not change it.
     */
    private val _lifecycleEpoch = MutableStateFlow(0L)

    val lifecycleEpoch: StateFlow<Long> = _lifecycleEpoch.asStateFlow()

    /**
     * Every emit uses tryEmit. If subscribers are slow and all 16 slots are full, the intent is
     * dropped rather than suspending the caller.
     */
    private val _intents = MutableSharedFlow<RemoteLifecycleIntent>(extraBufferCapacity = 16)
    val intents: SharedFlow<RemoteLifecycleIntent> = _intents.asSharedFlow()
    /**
     * Receives only tokens that completed with SUCCESS while still current.
     */
    private val _completedReplays = MutableSharedFlow<ReplayToken>(extraBufferCapacity = 8)
    val completedReplays: SharedFlow<ReplayToken> = _completedReplays.asSharedFlow()

    /**
     * Marks the app as background, so outstanding replay tokens stop being current. It then tells
     * the gateway the epoch the next foreground will use. Example: at epoch 3 the gateway is told
     * 4, and onForeground later sets 4 (unless retryComputer bumped the counter in between).
     */
    fun onBackground() {
        val now = clock.nowMillis()
        val nextEpoch = synchronized(lock) {
            if (backgroundedAtMillis == null) backgroundedAtMillis = now
            foreground = false
            lifecycleEpochValue + 1L
        }
        connection.setLifecycleEpoch(nextEpoch)
        // Asks for a health probe in the upcoming epoch, passing a staleness cutoff 15 seconds
        // before the background moment.
        connection.requireForegroundHealthProbe(nextEpoch, now - 15_000L)
        AppLogger.debug("lifecycle", "app backgrounded; retaining remote links", mapOf("nextForegroundEpoch" to nextEpoch.toString()))
    }

    /**
     * Flips the app to foreground, increments the epoch and drops replay admissions from earlier
     * epochs. It updates the gateway and then the public flow, and requests a probe after a long
     * absence. It then submits a FOREGROUND pass and returns the new epoch.
     */
    fun onForeground(): Long {
        val now = clock.nowMillis()
        val (epoch, duration) = synchronized(lock) {
            // If there was no recorded background time, or the clock reads earlier than it, the
            // duration is null and logged as unknown.
            val previous = backgroundedAtMillis?.takeIf { now >= it }
            val duration = previous?.let { now - it }
            backgroundedAtMillis = null
            foreground = true
            lifecycleEpochValue += 1L
            lifecycleEpochValue to duration
        }
        synchronized(lock) { replayAdmissions.discardOlderThan(epoch) }
        connection.setLifecycleEpoch(epoch)
        // Example: backgrounded at 100000 and foregrounded at 117000 gives 17000, which is at
        // least 15000, so a probe with no cutoff is required. An unknown duration never requires
        // one.
        val healthProbeRequired = duration?.let { it >= 15_000L } == true
        if (healthProbeRequired) {
            connection.requireForegroundHealthProbe(epoch, null)
        }
        _lifecycleEpoch.value = epoch
        AppLogger.debug(
            "lifecycle",
            "app foregrounded",
            mapOf(
                "epoch" to epoch.toString(),
                "backgroundDurationMs" to (duration?.toString() ?: "unknown"),
                "healthProbeRequired" to healthProbeRequired.toString(),
            ),
        )
        submit(RemoteLifecycleCause.FOREGROUND, epoch, forcePresence = false)
        return epoch
    }

    /**
     * Reuses the current epoch without incrementing it (0 on a new instance), then submits a
     * launch pass.
     */
    fun onLaunch() {
        connection.setLifecycleEpoch(lifecycleEpochValue)
        submit(RemoteLifecycleCause.APP_LAUNCH, lifecycleEpochValue, forcePresence = false)
    }

    /**
     * Leaves the epoch and presence cache unchanged. It only emits an intent and re-checks
     * connected computers.
     */
    fun onMaintenance() {
        submit(RemoteLifecycleCause.MAINTENANCE, lifecycleEpochValue, forcePresence = false)
    }

    /**
     * A blank fingerprint throws IllegalArgumentException, and a repeat of the current one does
     * nothing. A new fingerprint clears the presence freshness and detaches any running fetch. It
     * then tells the gateway and submits with a forced presence refresh.
     */
    fun onNetworkChanged(fingerprint: String) {
        require(fingerprint.isNotBlank()) { "network fingerprint is required" }
        val didChange = synchronized(lock) {
            if (networkFingerprint == fingerprint) {
                false
            } else {
                networkFingerprint = fingerprint
                lastPresenceSuccessAt = null
                // The detached fetch still completes its own waiters, but its identity check keeps
                // it from writing the cache or clearing a newer in-flight fetch.
                presenceInFlight = null
                true
            }
        }
        if (!didChange) return
        connection.invalidateNetworkFingerprint(fingerprint)
        submit(RemoteLifecycleCause.NETWORK_CHANGED, lifecycleEpochValue, forcePresence = true)
    }

    /**
     * Clears the computer's terminal latch, then bumps the epoch and drops older admissions in one
     * locked step, so every outstanding replay token becomes stale. The intent is emitted
     * directly, not through submit, and auth is not checked. The launched task forces a presence
     * refresh, whose failure is swallowed, and then readies only this computer.
     */
    fun retryComputer(computerId: String) {
        require(computerId.isNotBlank()) { "computerId is required" }
        connection.clearTerminalProtocolLatch(computerId)
        val epoch = synchronized(lock) {
            lifecycleEpochValue += 1L
            replayAdmissions.discardOlderThan(lifecycleEpochValue)
            lifecycleEpochValue
        }
        connection.setLifecycleEpoch(epoch)
        _lifecycleEpoch.value = epoch
        _intents.tryEmit(RemoteLifecycleIntent(RemoteLifecycleCause.USER_RETRY, epoch))
        scope.launch {
            refreshPresenceIfNeeded(force = true)
            ensureReady(computerId, RemoteLifecycleCause.USER_RETRY, epoch)
        }
    }

    /**
     * True while the gateway holds a terminal latch for this computer. retryComputer clears that
     * latch.
     */
    fun requiresExplicitRetry(computerId: String): Boolean =
        connection.hasTerminalProtocolLatch(computerId)

    /**
     * Each call gets a fresh random id, so the same route can be registered more than once. The
     * caller must keep the id to unregister.
     */
    fun registerVisibleChat(routeKey: String): UUID {
        require(routeKey.isNotBlank()) { "routeKey is required" }
        return synchronized(lock) {
            UUID.randomUUID().also { visibleChats[it] = routeKey }
        }
    }

    /**
     * An unknown id is ignored. The route's replay admission is discarded under the current epoch
     * only when its last registration goes away.
     */
    fun unregisterVisibleChat(registrationId: UUID) {
        synchronized(lock) {
            val routeKey = visibleChats.remove(registrationId) ?: return
            if (routeKey !in visibleChats.values) {
                replayAdmissions.discard(routeKey, lifecycleEpochValue)
            }
        }
    }

    /**
     * Snapshots the epoch under the lock and returns Skipped while in background. After the
     * suspending ensureReady, admitReplay re-checks the epoch. So a background or foreground
     * switch during readiness yields Skipped, as does a missing cursor or a refused admission.
     */
    suspend fun acquireReplayToken(
        computerId: String,
        routeKey: String,
    ): ReplayAdmissionResult {
        require(computerId.isNotBlank()) { "computerId is required" }
        require(routeKey.isNotBlank()) { "routeKey is required" }

        val lifecycleEpochAtRequest = synchronized(lock) {
            if (!foreground) return ReplayAdmissionResult.Skipped
            lifecycleEpochValue
        }
        val ready = ensureReady(
            computerId = computerId,
            cause = RemoteLifecycleCause.FOREGROUND,
            lifecycleEpoch = lifecycleEpochAtRequest,
        )
        return when (ready) {
            is EnsureReadyResult.Ready -> admitReplay(
                computerId = computerId,
                routeKey = routeKey,
                lifecycleEpochAtRequest = lifecycleEpochAtRequest,
                ready = ready.lease,
            )?.let(ReplayAdmissionResult::Admitted) ?: ReplayAdmissionResult.Skipped

            is EnsureReadyResult.Unavailable ->
                ReplayAdmissionResult.Unavailable(ready.reason, ready.retryable)
        }
    }

    /**
     * A token that is no longer current returns Stale before the link is touched. Otherwise the
     * failed generation's health is invalidated, the computer is readied again under the token's
     * epoch, and a new token on a newer generation is admitted.
     */
    suspend fun recoverReplay(
        computerId: String,
        failedToken: ReplayToken,
    ): ReplayRecoveryResult {
        require(computerId.isNotBlank()) { "computerId is required" }
        if (!isReplayTokenCurrent(failedToken)) return ReplayRecoveryResult.Stale

        connection.invalidateLinkHealth(computerId, failedToken.linkGeneration)
        when (
            val ready = ensureReady(
                computerId = computerId,
                cause = RemoteLifecycleCause.FOREGROUND,
                lifecycleEpoch = failedToken.lifecycleEpoch,
            )
        ) {
            is EnsureReadyResult.Ready -> {
                if (!isLifecycleEpochCurrent(failedToken.lifecycleEpoch)) {
                    return ReplayRecoveryResult.Stale
                }
                // The lease must be newer than the one that failed. Example: a failure on
                // generation 5 with the lease still at 5 gives a retryable CONNECT_TIMEOUT, while
                // a lease at 6 proceeds to admission.
                if (ready.lease.generation <= failedToken.linkGeneration) {
                    return ReplayRecoveryResult.Exhausted(
                        LinkUnavailableReason.CONNECT_TIMEOUT,
                        retryable = true,
                    )
                }
                val nextToken = admitReplay(
                    computerId = computerId,
                    routeKey = failedToken.routeKey,
                    lifecycleEpochAtRequest = failedToken.lifecycleEpoch,
                    ready = ready.lease,
                )
                    ?: run {
                        // Refused admission counts as Stale if the epoch moved or the gateway's
                        // lease generation changed since readiness. Otherwise it is a
                        // non-retryable PROTOCOL_ERROR.
                        val staleEpoch = !isLifecycleEpochCurrent(failedToken.lifecycleEpoch)
                        val generationChanged = !staleEpoch &&
                            connection.currentLinkLease(computerId)?.generation != ready.lease.generation
                        return if (staleEpoch || generationChanged) {
                            ReplayRecoveryResult.Stale
                        } else {
                            ReplayRecoveryResult.Exhausted(
                                LinkUnavailableReason.PROTOCOL_ERROR,
                                retryable = false,
                            )
                        }
                    }
                return ReplayRecoveryResult.Retry(nextToken)
            }

            is EnsureReadyResult.Unavailable ->
                return ReplayRecoveryResult.Unavailable(ready.reason, ready.retryable)
        }
    }

    private fun isLifecycleEpochCurrent(epoch: Long): Boolean =
        synchronized(lock) { foreground && epoch == lifecycleEpochValue }

    /**
     * Reads the event cursor for the exact leased generation outside the lock, and a null cursor
     * means no admission. Under the lock it re-checks foreground and epoch before the tracker may
     * begin the admission. A null from the tracker also yields null.
     */
    private fun admitReplay(
        computerId: String,
        routeKey: String,
        lifecycleEpochAtRequest: Long,
        ready: LinkLease,
    ): ReplayToken? {
        val eventCursor = connection.currentLinkEventCursor(
            computerId,
            ready.generation,
        ) ?: return null
        val token = synchronized(lock) {
            if (!foreground || lifecycleEpochAtRequest != lifecycleEpochValue) return null
            replayAdmissions.begin(
                routeKey = routeKey,
                lifecycleEpoch = lifecycleEpochAtRequest,
                linkGeneration = ready.generation,
                eventCursor = eventCursor,
            ) ?: return null
        }
        AppLogger.debug(
            "lifecycle",
            "chat replay admitted",
            mapOf(
                "routeKey" to routeKey,
                "epoch" to lifecycleEpochAtRequest.toString(),
                "generation" to ready.generation.toString(),
                "diagnosticId" to token.diagnosticId,
                "stage" to "mobile.admission",
                "outcome" to "started",
            ),
        )
        return token
    }

    /**
     * A token that is no longer current is reported as STALE whatever outcome the caller gave, and
     * logged at debug level. Current tokens log at info. Only a current SUCCESS is announced on
     * completedReplays, and the returned value is the outcome actually recorded.
     */
    fun completeReplay(
        token: ReplayToken,
        outcome: ReplayOutcome,
    ): ReplayOutcome {
        val currentToken = isReplayTokenCurrent(token)
        val effectiveOutcome = if (currentToken) outcome else ReplayOutcome.STALE
        if (!currentToken || effectiveOutcome == ReplayOutcome.STALE) {
            AppLogger.debug(
                "remote.replay",
                "session.load terminal",
                mapOf(
                    "diagnosticId" to token.diagnosticId,
                    "routeKey" to token.routeKey,
                    "stage" to "mobile.terminal",
                    "outcome" to ReplayOutcome.STALE.wireName,
                ),
            )
            return ReplayOutcome.STALE
        }
        // tryEmit may drop the token if all 8 buffer slots are full.
        if (outcome == ReplayOutcome.SUCCESS) {
            _completedReplays.tryEmit(token)
        }
        AppLogger.info(
            "remote.replay",
            "session.load terminal",
            mapOf(
                "diagnosticId" to token.diagnosticId,
                "routeKey" to token.routeKey,
                "epoch" to token.lifecycleEpoch.toString(),
                "generation" to token.linkGeneration.toString(),
                "stage" to "mobile.terminal",
                "outcome" to effectiveOutcome.wireName,
            ),
        )
        return effectiveOutcome
    }

    /**
     * The local epoch check runs under the lock, and the gateway is asked only if it passes. The
     * computer id is the route key before its first slash: "pc1/chat9" gives "pc1", and a key
     * without a slash is used whole.
     */
    fun isReplayTokenCurrent(token: ReplayToken): Boolean =
        synchronized(lock) {
            foreground && token.lifecycleEpoch == lifecycleEpochValue
        } && connection.isCurrentReplayToken(
            computerId = token.routeKey.substringBefore('/'),
            token = token,
        )

    /**
     * Without auth this throws IllegalStateException. Unless forced, a fresh cached list is
     * returned. Otherwise the first caller owns a new fetch and later callers, forced or not,
     * await that same deferred. The owner fetches, creates links from the result, and caches it
     * only if its fetch was not detached.
     */
    suspend fun refreshPresence(force: Boolean = false): List<RemoteManagerDeviceListItem> {
        if (!hasAuth()) error("remote auth is required")
        val now = clock.nowMillis()
        val (pending, owner) = synchronized(lock) {
            if (!force && isRemotePresenceFresh(lastPresenceSuccessAt, now)) {
                latestPresence?.let { return it }
            }
            val existing = presenceInFlight
            if (existing != null) {
                existing to false
            } else {
                CompletableDeferred<List<RemoteManagerDeviceListItem>>().also {
                    presenceInFlight = it
                } to true
            }
        }
        // Non-owners share the owner's result or exception.
        if (!owner) return pending.await()
        try {
            val manager = connection.refreshRemoteDevicePresence()
            connection.ensureRemoteDeviceLinksFromPresence(manager)
            synchronized(lock) {
                // Freshness is measured from when the fetch finished, not from when it started.
                // A fetch detached by a network change does not update the cache.
                if (presenceInFlight === pending) {
                    lastPresenceSuccessAt = clock.nowMillis()
                    latestPresence = manager
                }
            }
            pending.complete(manager)
            AppLogger.debug("lifecycle", "presence requested")
        } catch (error: CancellationException) {
            pending.completeExceptionally(error)
            throw error
        } catch (error: Exception) {
            pending.completeExceptionally(error)
            AppLogger.warn("lifecycle", "presence refresh failed", throwable = error)
        } finally {
            // Clears the slot only if it still holds this fetch, so a newer fetch started after a
            // network change is kept.
            synchronized(lock) {
                if (presenceInFlight === pending) presenceInFlight = null
            }
        }
        return pending.await()
    }

    /**
     * Reports any failure as false instead of throwing. The callers shown here ignore the result.
     */
    internal suspend fun refreshPresenceIfNeeded(force: Boolean = false): Boolean =
        runCatching { refreshPresence(force) }.isSuccess

    /**
     * Returns null when presence lists the computer as a fresh target. A failed fetch becomes
     * Unavailable with the error's mapped reason, retryable only when its recovery action is
     * RETRY. A computer missing from presence becomes a non-retryable COMPUTER_OFFLINE.
     */
    private suspend fun refreshFreshTarget(
        computerId: String,
        force: Boolean,
    ): EnsureReadyResult.Unavailable? {
        val manager = try {
            refreshPresence(force = force)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return EnsureReadyResult.Unavailable(
                reason = error.mapLinkUnavailableReason(),
                retryable = error.remoteTicketRecoveryDecision().action ==
                    RemoteTicketRecoveryAction.RETRY,
            )
        }
        return if (connection.hasFreshRemotePresenceTarget(computerId, manager)) {
            null
        } else {
            EnsureReadyResult.Unavailable(
                reason = LinkUnavailableReason.COMPUTER_OFFLINE,
                retryable = false,
            )
        }
    }

    /**
     * With no lease, presence is checked first (forced only for a user retry) and the gateway
     * connects with ticket recovery allowed. With a lease, the gateway first tries without ticket
     * recovery. Only a PROBE_TIMEOUT result triggers a forced presence check and a second attempt
     * with recovery, and any other result is returned unchanged.
     */
    suspend fun ensureReady(
        computerId: String,
        cause: RemoteLifecycleCause,
        lifecycleEpoch: Long,
    ): EnsureReadyResult {
        require(computerId.isNotBlank()) { "computerId is required" }
        if (connection.currentLinkLease(computerId) == null) {
            refreshFreshTarget(computerId, force = cause == RemoteLifecycleCause.USER_RETRY)?.let { return it }
            return connection.ensureReady(
                computerId = computerId,
                cause = cause,
                lifecycleEpoch = lifecycleEpoch,
                allowTicketRecovery = true,
            )
        }

        val result = connection.ensureReady(
            computerId = computerId,
            cause = cause,
            lifecycleEpoch = lifecycleEpoch,
            allowTicketRecovery = false,
        )
        if (
            result is EnsureReadyResult.Unavailable &&
            result.reason == LinkUnavailableReason.PROBE_TIMEOUT
        ) {
            // A probe timeout may mean the target moved; rediscover it before
            // retrying with a health probe.
            refreshFreshTarget(computerId, force = true)?.let { return it }
            return connection.ensureReady(
                computerId = computerId,
                cause = cause,
                lifecycleEpoch = lifecycleEpoch,
                allowTicketRecovery = true,
            )
        }
        return result
    }

    /**
     * The intent is emitted even without auth, but no link work starts without it. Connected
     * computers are read once when the task starts.
     */
    private fun submit(cause: RemoteLifecycleCause, epoch: Long, forcePresence: Boolean) {
        _intents.tryEmit(RemoteLifecycleIntent(cause, epoch))
        if (!hasAuth()) return
        scope.launch {
            if (forcePresence) refreshPresenceIfNeeded(force = true)
            val computerIds = connection.connectedComputerIds.value
            // When no computer is connected, only presence is refreshed, which lets its link
            // creation bring computers up.
            if (computerIds.isEmpty()) {
                refreshPresenceIfNeeded(force = forcePresence)
            } else {
                // Computers are readied one after another, so a slow one delays the rest. The
                // results are discarded.
                computerIds.forEach { ensureReady(it, cause, epoch) }
            }
        }
    }

    companion object {
        /**
         * Volatile field with a second null check under the companion's monitor, so only one
         * coordinator is built per process.
         */
        @Volatile
        private var instance: RemoteLifecycleCoordinator? = null

        fun get(context: Context): RemoteLifecycleCoordinator =
            instance ?: synchronized(this) {
                instance ?: run {
                    val applicationContext = context.applicationContext
                    val connection = ConnectionManager.get(applicationContext)
                    // Holds only the application context. hasAuth loads the auth store again on
                    // every check.
                    RemoteLifecycleCoordinator(
                        connection = connection,
                        hasAuth = { RemoteAuthStore.get(applicationContext).load() != null },
                    ).also { instance = it }
                }
            }
    }
}
