/*
 * Link layer driven by the lifecycle coordinator. It covers presence fetches and link creation,
 * per-computer readiness, leases with generations and event cursors, replay-token checks, health
 * probes, network and epoch propagation, and terminal protocol latches.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import kotlinx.coroutines.flow.StateFlow

interface RemoteLifecycleLinkGateway {
    val connectedComputerIds: StateFlow<Set<String>>
    fun ensureRemoteDeviceLinksFromPresence(devices: List<RemoteManagerDeviceListItem>)
    /**
     * By default this returns false, so an implementation that does not override it reports every
     * computer as offline after a presence refresh.
     */
    fun hasFreshRemotePresenceTarget(computerId: String, devices: List<RemoteManagerDeviceListItem>): Boolean = false
    suspend fun refreshRemoteDevicePresence(): List<RemoteManagerDeviceListItem>
    suspend fun ensureReady(computerId: String, cause: RemoteLifecycleCause, lifecycleEpoch: Long, allowTicketRecovery: Boolean = true): EnsureReadyResult
    fun isCurrentReplayToken(computerId: String, token: ReplayToken): Boolean
    fun currentLinkLease(computerId: String): LinkLease?
    fun currentLinkEventCursor(computerId: String, generation: Long): Long?
    fun invalidateLinkHealth(computerId: String, generation: Long)
    /**
     * A null cutoff means no staleness time is given.
     */
    fun requireForegroundHealthProbe(lifecycleEpoch: Long, staleBeforeMillis: Long? = null)
    fun invalidateNetworkFingerprint(fingerprint: String)
    fun setLifecycleEpoch(epoch: Long)
    fun hasTerminalProtocolLatch(computerId: String): Boolean
    fun clearTerminalProtocolLatch(computerId: String)
}
