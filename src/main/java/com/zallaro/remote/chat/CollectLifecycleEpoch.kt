/*
 * Watches the coordinator's lifecycle epoch and forces a history reload for the bound chat route
 * each time the epoch moves to a new value.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.data.RemoteLifecycleCoordinator
import kotlin.jvm.internal.Ref

suspend fun ChatViewModel.collectLifecycleEpoch(
    lifecycleCoordinator: RemoteLifecycleCoordinator,
    computerId: String?,
    projectId: String?,
    endpointId: String,
    sessionId: String?,
    cacheSessionId: String,
    scopeGeneration: Long
) {
    val observedEpoch = Ref.LongRef()
    // Seeding the ref with the current value means that if the flow first replays this value, the
    // collector skips it, so subscribing alone forces no reload.
    observedEpoch.element = lifecycleCoordinator.lifecycleEpoch.value
    lifecycleCoordinator.lifecycleEpoch.collect(
        BindLifecycleEpochCollector(
            observedEpoch = observedEpoch,
            model = this,
            computerId = computerId,
            projectId = projectId,
            endpointId = endpointId,
            sessionId = sessionId,
            cacheSessionId = cacheSessionId,
            scopeGeneration = scopeGeneration
        )
    )
}
