/*
 * Forwards one RCP event for a session to the repository's applyEventLocked, adding nothing else.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent

internal class SessionRepositoryOnEvent21(
    private val repository: SessionRepository,
    private val sessionId: String,
    private val event: RcpEvent,
) {
    suspend operator fun invoke() {
        repository.applyEventLocked(sessionId, event)
    }
}
