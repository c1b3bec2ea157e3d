/*
 * Handles scoped remote protocol events for one computer link and feeds them into the shared
 * connection manager. The manager's link for computerId is compared with this collector's client,
 * by identity, and with its generation, so events from a replaced link are dropped. Each accepted
 * event advances that link's event cursor and receive time under remoteLinksLock. Projection
 * snapshots and updates go to the repository, and connection lifecycle events lead to drop or
 * error handling. Other session events are applied under per-route replay locks, and rebroadcast
 * events are emitted on the manager's flows last.
 */
package com.zallaro.remote.data

import android.os.SystemClock
import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpEvent
import com.zallaro.remote.rcp.ScopedRcpEvent
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Bound to one link instance: target and generation must still match the manager's stored link for
 * computerId, or events are ignored.
 */
internal class RemoteEventCollector(
    private val manager: ConnectionManager,
    private val computerId: String,
    private val target: RcpClient,
    private val generation: Long,
    private val scope: CoroutineScope,
) : FlowCollector<ScopedRcpEvent> {
    override suspend fun emit(value: ScopedRcpEvent) {
        val event = value.event
        // An error with code -32016 is latched as terminal only while this collector's client and
        // generation still own the link; in every case the error stops here.
        if (event is RcpEvent.Error && event.code == -32016) {
            val current = synchronized(manager.remoteLinksLock) {
                manager.remoteLinks[computerId]?.client === target &&
                    manager.remoteLinks[computerId]?.generation == generation
            }
            if (current) {
                manager.latchTerminalProtocolError(computerId, event.message)
            }
            return
        }
        // Drop routed events whose session differs from the session of their subscription scope.
        val subscriptionScope = value.subscriptionScope
        val expectedSessionId = event.sessionIdForRoute()
        // If the event routes to session "a" but the scope holds "b" or no scope, the event is
        // dropped; events without a route session pass through.
        if (expectedSessionId != null && subscriptionScope?.sessionId != expectedSessionId) return
        // A return inside this synchronized block exits emit entirely, so a missing or replaced
        // link drops the event before the cursor moves. The captured cursor, endpoint and project
        // serve as the fallback scope for the rest of emit.
        val fallbackEvent = synchronized(manager.remoteLinksLock) {
            val link = manager.remoteLinks[computerId] ?: return
            if (target !== link.client || link.generation != generation) return
            // For example, cursor 41 becomes 42, and 42 is the eventCursor stamped on the relay
            // event.
            link.eventCursor += 1
            link.lastAuthenticatedReceiveAtMillis = SystemClock.elapsedRealtime()
            RemoteEventScope(
                subscriptionScope?.endpointId,
                subscriptionScope?.projectId,
                link.eventCursor,
            )
        }
        val fallbackEndpointId = fallbackEvent.endpointId
        val fallbackProjectId = fallbackEvent.projectId
        // Only events that are rebroadcast get a scoped relay event.
        val scopedEvent = if (event.shouldRebroadcastLiveEvent()) {
            RemoteConnectionEvent(
                computerId = computerId,
                projectId = manager.eventScopedProjectId(event, fallbackProjectId),
                endpointId = manager.eventScopedEndpointId(event, fallbackEndpointId),
                event = event,
                linkGeneration = generation,
                eventCursor = fallbackEvent.eventCursor,
                relaySequence = manager.scopedEventRelaySequence.incrementAndGet(),
            )
        } else {
            null
        }
        when (event) {
            is RcpEvent.SessionProjectionSnapshot -> {
                // Only client identity is checked at this point; the generation is checked after
                // the projection stream has been ensured.
                val link = synchronized(manager.remoteLinksLock) {
                    val link = manager.remoteLinks[computerId] ?: return
                    if (target !== link.client) return
                    manager.requireProjectionComputer(link, event.computerId)
                    // Maps the endpoint to this computer so later lookups by endpoint resolve to
                    // this link.
                    manager.endpointComputerIds[event.endpointId] = computerId
                    link
                }
                manager.ensureProjectionStream(link, event.endpointId, event.computerId, event.projectId)
                if (!manager.isCurrentRemoteGeneration(computerId, target, generation)) return
                val evicted = manager.repository.applySessionList(
                    event.sessions, event.endpointId, event.projectionVersion,
                    event.computerId, event.projectId, true,
                )
                // Purge image transfers of the sessions returned by the snapshot apply.
                for (sessionId in evicted) {
                    manager.imageTransferPurger?.invoke(ImageTransferPurgeScope.Session(sessionId))
                }
                manager.publishRemoteLinkStateLocked()
            }
            is RcpEvent.SessionProjectionUpdated -> {
                synchronized(manager.remoteLinksLock) {
                    val link = manager.remoteLinks[computerId] ?: return
                    if (target !== link.client || link.generation != generation) return
                    manager.requireProjectionComputer(link, event.computerId)
                    manager.endpointComputerIds[event.endpointId] = computerId
                }
                // Signal the update before applying it to the repository.
                checkNotNull(scopedEvent) { "projection update must be relayed" }
                manager.legacyProjectionSignals.emit(scopedEvent)
                val updateRoute = StreamingDeltaRoute(
                    event.session.id,
                    event.endpointId,
                    computerId,
                    event.projectId,
                    generation,
                )
                // The lock for this session route serializes the apply with other work on the same
                // route, and the generation is checked again inside because it can change while
                // waiting.
                manager.withReplayLock(updateRoute) {
                    if (manager.isCurrentRemoteGeneration(computerId, target, generation)) {
                        manager.repository.applySessionList(
                            listOf(event.session),
                            event.endpointId,
                            event.projectionVersion,
                            event.computerId,
                            event.projectId,
                        )
                    }
                }
                manager.publishRemoteLinkStateLocked()
            }
            is RcpEvent.HostClosing -> {
                // Pending streaming deltas are flushed before the link is treated as dropped.
                manager.streamingDeltaBatcher.flushAll()
                manager.onRemoteWsDropped(computerId, target)
            }
            is RcpEvent.Disconnected -> {
                manager.streamingDeltaBatcher.flushAll()
                // A terminal protocol error is latched instead of being handled as a dropped connection.
                target.terminalProtocolError?.let {
                    manager.latchTerminalProtocolError(computerId, it.message.orEmpty())
                } ?: manager.onRemoteWsDropped(computerId, target)
            }
            is RcpEvent.Connected -> Unit
            is RcpEvent.ProviderSettingsUpdated -> Unit
            is RcpEvent.SessionActive -> {
                // The active session is mirrored only when this computer is the active one.
                if (manager._activeComputerId.value == computerId) {
                    manager._activeSessionId.value = event.activeSessionId
                }
            }
            else -> {
                // Events with a route session are applied under that route's replay lock, others
                // directly; non-cancellation failures are logged and the event dropped, so one bad
                // event does not end collection, while cancellation is rethrown.
                runCatching {
                    event.sessionIdForRoute()
                        ?.let {
                            StreamingDeltaRoute(it, fallbackEndpointId, computerId, fallbackProjectId, generation)
                        }
                        ?.let { route -> manager.withReplayLock(route) {
                            manager.applyStreamingEvent(computerId, target, generation, event, fallbackEndpointId, fallbackProjectId)
                        } }
                        ?: manager.applyStreamingEvent(computerId, target, generation, event, fallbackEndpointId, fallbackProjectId)
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    AppLogger.warn(
                        "connection",
                        "dropping event after archival failure",
                        mapOf("event" to event.toString(), "computerId" to computerId),
                        error,
                    )
                }
            }
        }
        // Only rebroadcast events reach the public flows, and only if the generation is still
        // current after handling; the raw event is emitted before its relay wrapper.
        scopedEvent ?: return
        if (!manager.isCurrentRemoteGeneration(computerId, target, generation)) return
        manager._events.emit(event)
        manager._scopedEvents.emit(scopedEvent)
    }
}
