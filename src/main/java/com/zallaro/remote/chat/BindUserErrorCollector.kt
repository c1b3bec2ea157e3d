/*
 * Publishes user-facing error messages for the bound route into the view model's error state.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.RemoteUserError
import kotlinx.coroutines.flow.FlowCollector

internal class BindUserErrorCollector(
    private val model: ChatViewModel,
    private val computerId: String?,
    private val projectId: String?,
    private val endpointId: String,
    private val sessionId: String
) : FlowCollector<RemoteUserError> {
    override suspend fun emit(error: RemoteUserError) {
        // Errors are dropped while the route is TerminalCached, and matchesRoute decides whether
        // an error belongs to this route.
        if (
            model._routeAvailability.value is ChatRouteAvailability.TerminalCached ||
            !error.matchesRoute(computerId, projectId, endpointId, sessionId)
        ) return
        model._errorMessage.value = error.message
    }
}
