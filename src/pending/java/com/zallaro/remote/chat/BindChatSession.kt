package com.zallaro.remote.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches ChatViewModel collector jobs for a session scope. */
internal suspend fun CoroutineScope.bindChatSession(
    liveEnabled: Boolean,
    model: ChatViewModel,
    cacheSessionId: String,
    computerId: String,
    projectId: String,
    endpointId: String,
    sessionId: String,
    scopeGeneration: Long
) {
    // Each collector is its own child job of this scope, so none blocks another and cancelling the
    // scope stops all; this returns once they are launched.
    launch { bindSessionCache(model, cacheSessionId) }
    launch {
        bindSessionStream(
            model,
            cacheSessionId,
            computerId,
            projectId,
            endpointId,
            sessionId,
            scopeGeneration
        )
    }
    launch { bindLiveStatus(model, computerId, projectId, liveEnabled, endpointId, sessionId) }
    launch { bindSessionState(model, computerId, projectId, endpointId, sessionId) }
    launch {
        bindComputerLoad(
            computerId,
            model,
            endpointId,
            liveEnabled,
            projectId,
            sessionId,
            cacheSessionId,
            scopeGeneration
        )
    }
    // The lifecycle job starts only for live sessions whose model has a coordinator.
    if (liveEnabled) model.lifecycleCoordinator?.let {
        launch {
            bindLifecycle(
                it,
                model,
                computerId,
                projectId,
                endpointId,
                sessionId,
                cacheSessionId,
                scopeGeneration
            )
        }
    }
}
