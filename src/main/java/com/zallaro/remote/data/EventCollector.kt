/*
 * Receives each event from an RcpClient's flow and drops it unless that client is still the
 * manager's current client. It then updates the manager's connection, session and projection
 * state, and finally relays the event. Events that pass shouldRebroadcastLiveEvent are wrapped in
 * a RemoteConnectionEvent carrying computer, project and endpoint scope plus a relay sequence.
 * Only those wrapped events are re-emitted on the manager's _events and _scopedEvents flows. Other
 * event kinds are archived through applyEvent, under the replay lock whenever the event names a
 * session.
 */
package com.zallaro.remote.data

import com.zallaro.remote.logging.AppLogger
import com.zallaro.remote.rcp.RcpClient
import com.zallaro.remote.rcp.RcpEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.CancellationException

// Collect loop of ConnectionManager's event pump.
internal class EventCollector(
    private val target: RcpClient,
    private val manager: ConnectionManager,
    private val scope: CoroutineScope,
) : FlowCollector<RcpEvent> {
    /**
     * The two relay emits come last, so subscribers only see an event after the state changes for
     * it below have run.
     */
    override suspend fun emit(event: RcpEvent) {
            // Ignore events from stale clients (replaced connections)
            if (target !== manager.client) return
        // Read once and reused, both as the scoping fallback and as the archival route's endpoint.
        val endpointId = manager._activeEndpointId.value
        val liveEvent = event.takeIf { it.shouldRebroadcastLiveEvent() }
        // The shared relay sequence is incremented only for events that will be rebroadcast, so
        // non-live events consume no number.
        val scoped = liveEvent?.let {
            RemoteConnectionEvent(
                computerId = manager._activeComputerId.value,
                projectId = manager.eventScopedProjectId(it, expectedProjectId = null),
                endpointId = manager.eventScopedEndpointId(it, fallbackEndpointId = endpointId),
                event = it,
                relaySequence = manager.scopedEventRelaySequence.incrementAndGet(),
            )
        }
        // A projection update reaches the legacy signal only when it also qualifies for
        // rebroadcast, and before the repository applies it below.
        if (event is RcpEvent.SessionProjectionUpdated && scoped != null) {
            manager.legacyProjectionSignals.emit(scoped)
        }
        when (event) {
            is RcpEvent.Connected -> Unit
            is RcpEvent.Disconnected -> {
                // Pending deltas are flushed before onWsDropped is told of the drop; HostClosing
                // takes the same two steps in the same order.
                manager.streamingDeltaBatcher.flushAll()
                manager.onWsDropped(target)
            }
            is RcpEvent.HostClosing -> {
                manager.streamingDeltaBatcher.flushAll()
                manager.onWsDropped(target)
            }
            is RcpEvent.SessionActive -> {
                manager._activeSessionId.value = event.activeSessionId
            }
            is RcpEvent.SessionProjectionSnapshot -> {
                // The projection stream is ensured before the snapshot replaces the stored session
                // list.
                manager.ensureProjectionStream(
                    endpointId = event.endpointId,
                    computerId = event.computerId,
                    projectId = event.projectId,
                )
                val updated = manager.repository.applySessionList(
                    entries = event.sessions,
                    endpointId = event.endpointId,
                    projectionVersion = event.projectionVersion,
                    computerId = event.computerId,
                    projectId = event.projectId,
                    replaceSnapshot = true,
                )
                // Image transfers are purged for each session id that applySessionList reports as
                // updated; with no purger set, nothing is purged.
                for (id in updated) manager.imageTransferPurger?.invoke(ImageTransferPurgeScope.Session(id))
            }
            is RcpEvent.SessionProjectionUpdated -> {
                // A single-session update leaves replaceSnapshot at its default, unlike the
                // snapshot path.
                manager.repository.applySessionList(
                    listOf(event.session),
                    event.endpointId,
                    event.projectionVersion,
                    event.computerId,
                    event.projectId,
                )
            }
            else -> {
                // Archive the event (serialized per route by the replay lock); a failure is
                // logged and the event is still relayed below.
                scope.runCatching {
                    val activeEndpointId = endpointId
                    val currentComputerId = manager._activeComputerId.value
                    val routedSessionId = event.sessionIdForRoute()
                    // A route exists only when the event maps to a session id; otherwise
                    // persistEvent runs without the replay lock.
                    val route = routedSessionId?.let {
                        StreamingDeltaRoute(
                            sessionId = it,
                            endpointId = activeEndpointId,
                            computerId = currentComputerId,
                            projectId = null,
                            linkGeneration = null,
                        )
                    }
                    val persistEvent: suspend () -> Unit = {
                        manager.applyEvent(event, activeEndpointId, currentComputerId)
                    }
                    route?.let { archivalRoute ->
                        manager.withReplayLock(archivalRoute) { persistEvent() }
                    } ?: persistEvent()
                }.exceptionOrNull()?.let { e ->
                    if (e is CancellationException) throw e
                    // Reached only for failures other than cancellation, which is rethrown so the
                    // collecting coroutine still stops.
                    AppLogger.warn(
                        "connection",
                        "dropping event after archival failure",
                        mapOf("event" to event.toString()),
                        e,
                    )
                }
            }
        }
            // Events that were not wrapped end here after their state handling and appear on
            // neither relay flow.
            if (scoped == null) return

        // The raw event goes to _events first, then its scoped wrapper to _scopedEvents.
        manager._events.emit(event)
        manager._scopedEvents.emit(scoped)
    }
}
