package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Heartbeat keepalive: every 20s, while the link is connected, [RcpClient.ping]
 * is sent with a short 5s timeout to detect a dead / half-open socket. A failed
 * ping takes a remote-ticket link offline and schedules a reconnect otherwise.
 */
internal suspend fun CoroutineScope.runHeartbeat(source: RcpClient, manager: ConnectionManager) {
    while (isActive) {
        delay(20_000L)
        // A replaced client makes this loop stale; exit without touching the new link.
        if (source !== manager.client) return
        // Any state but Connected counts as alive, so no ping is sent.
        val alive = manager._connectionState.value !is ConnectionState.Connected ||
            withTimeoutOrNull(5_000L) {
                runCatching { source.ping().ok }.getOrDefault(false)
            } == true
        if (alive) continue
        manager.lifecycleMutex.withLock {
            // Re-checked under the lock: the client may have changed during the ping.
            if (source === manager.client) {
                if (manager.liveConnectionKind == ConnectionManager.LiveConnectionKind.RemoteTicket) {
                    manager.teardownLocked()
                    manager._connectionState.value = ConnectionState.Offline
                } else {
                    manager.scheduleReconnectLocked("heartbeat lost")
                }
            }
        }
        break
    }
}
