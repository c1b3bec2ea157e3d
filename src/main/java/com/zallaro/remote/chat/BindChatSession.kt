/*
 * Starts the ChatViewModel collectors for one chat session as sibling coroutines launched in the
 * caller's scope, so cancelling that scope stops all of them together. Each private wrapper below
 * forwards to one observer or one ChatViewModel collect method. The Room-backed observers key on
 * cacheSessionId, while the live-event, error and connection collectors use the computer, project,
 * endpoint and session ids. scopeGeneration goes only to the session-row, connection and lifecycle
 * collectors. The call returns as soon as the jobs are launched, without waiting for any of them.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.RemoteLifecycleCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Launches ChatViewModel collector jobs for a session scope. */
internal suspend fun CoroutineScope.bindChatSession(
    liveEnabled: Boolean,
    model: ChatViewModel,
    cacheSessionId: String,
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
    scopeGeneration: Long
) {
    // Launch order sets no start order: these jobs run concurrently and any of them may begin
    // first.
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
    // liveEnabled is forwarded rather than used to skip this job, so the event collector is
    // started for non-live sessions too.
    launch { bindLiveStatus(model, computerId, projectId, liveEnabled, endpointId, sessionId) }
    launch { bindSessionState(model, computerId, projectId, endpointId, sessionId) }
    // bindComputerLoad takes computerId before model and forwards its arguments in yet another
    // order, so check positions when changing either parameter list.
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
    // The lifecycle collector is added only when the session is live and the model has a
    // coordinator; with either missing, the call launches five jobs instead of six.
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

/** Room's messages of the session: the timeline. */
private suspend fun bindSessionCache(model: ChatViewModel, cacheSessionId: String) =
    MessageObserver(model, cacheSessionId).observe()

/** Room's session row: title, settings, running state and projection catch-ups. */
private suspend fun bindSessionStream(
    model: ChatViewModel,
    cacheSessionId: String,
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
    scopeGeneration: Long,
) = SessionObserver(model, cacheSessionId, computerId, projectId, endpointId, sessionId, scopeGeneration).observe()

/** Live events of this route. */
private suspend fun bindLiveStatus(
    model: ChatViewModel,
    computerId: String?,
    projectId: String?,
    liveEnabled: Boolean,
    endpointId: String,
    sessionId: String,
) = model.collectSessionEvents(computerId, projectId, liveEnabled, endpointId, sessionId)

/** User-facing errors of this route. */
private suspend fun bindSessionState(
    model: ChatViewModel,
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
) = model.collectUserErrors(computerId, projectId, endpointId, sessionId)

/** Connection state of the computer (or endpoint): settings, history load and send flush. */
private suspend fun bindComputerLoad(
    computerId: String?,
    model: ChatViewModel,
    endpointId: String,
    liveEnabled: Boolean,
    projectId: String?,
    sessionId: String,
    cacheSessionId: String,
    scopeGeneration: Long,
) = model.collectConnectionStates(computerId, projectId, endpointId, liveEnabled, sessionId, cacheSessionId, scopeGeneration)

/** A new lifecycle epoch forces a history reload. */
private suspend fun bindLifecycle(
    lifecycleCoordinator: RemoteLifecycleCoordinator,
    model: ChatViewModel,
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String,
    cacheSessionId: String,
    scopeGeneration: Long,
) = model.collectLifecycleEpoch(lifecycleCoordinator, computerId, projectId, endpointId, sessionId, cacheSessionId, scopeGeneration)
