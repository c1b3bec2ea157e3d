/*
 * Forwards live session events to the view model only when live mode is on and the event matches
 * every part of the route.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.RemoteConnectionEvent
import kotlinx.coroutines.flow.FlowCollector

internal class BindSessionEventCollector(
    private val computerId: String?,
    private val projectId: String?,
    private val liveEnabled: Boolean,
    private val endpointId: String,
    private val sessionId: String,
    private val model: ChatViewModel
) : FlowCollector<RemoteConnectionEvent> {
    override suspend fun emit(event: RemoteConnectionEvent) {
        val rcpEvent = event.event
        // Because == is used, a null computerId or projectId only matches events with null in that
        // field.
        if (
            liveEnabled &&
            event.computerId == computerId &&
            event.projectId == projectId &&
            event.endpointId == endpointId &&
            rcpEvent.sessionId() == sessionId
        ) {
            model.handleLiveEvent(rcpEvent)
        }
    }
}
