/*
 * Passes the connection's scoped event stream through a filter that sends only events for this
 * route and session to the live event handler.
 */
package com.zallaro.remote.chat

suspend fun ChatViewModel.collectSessionEvents(
    computerId: String?,
    projectId: String?,
    liveEnabled: Boolean,
    endpointId: String,
    sessionId: String
) {
    connection.scopedEvents.collect(
        BindSessionEventCollector(
            computerId = computerId,
            projectId = projectId,
            liveEnabled = liveEnabled,
            endpointId = endpointId,
            sessionId = sessionId,
            model = this
        )
    )
}
