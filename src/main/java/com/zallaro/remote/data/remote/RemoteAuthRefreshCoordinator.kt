/*
 * Serializes session refresh under one mutex, so concurrent callers queue instead of refreshing in
 * parallel. Inside the lock the stored session is reloaded and compared with the caller's source.
 * Errors are sorted by invalidatesSession, and a refreshed session is saved only while the stored
 * one is unchanged. Otherwise a newer session for the same principal is adopted, or the caller
 * gets a CancellationException.
 */
package com.zallaro.remote.data.remote

import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class RemoteAuthRefreshCoordinator(
    private val mutex: Mutex = Mutex(),
) {
    suspend fun refresh(
        source: RemoteAuthSession,
        load: () -> RemoteAuthSession?,
        saveIfCurrent: (RemoteAuthSession, RemoteAuthSession) -> Boolean,
        clearIfCurrent: (RemoteAuthSession) -> Boolean,
        invalidatesSession: (Throwable) -> Boolean,
        request: suspend (RemoteAuthSession) -> RemoteAuthSession,
    ): RemoteAuthSession {
        return mutex.withLock {
            val current = load()
            // Another refresh already rotated the session: reuse it if it still belongs to the same principal.
            if (!remoteAuthRefreshGenerationMatches(current, source)) {
                if (remoteAuthPrincipalMatches(current, source)) {
                    return requireNotNull(current)
                }
                throw CancellationException("remote auth refresh superseded")
            }

            val session = requireNotNull(current)
            val refreshed = try {
                request(session)
            } catch (error: Exception) {
                val invalidate = invalidatesSession(error)
                // Clearing succeeds only if the session was not replaced during the request; a
                // replacement is handled below.
                if (invalidate && clearIfCurrent(session)) {
                    throw error
                }

                val latest = load()
                // A non-invalidating error while the stored session is unchanged goes back to the
                // caller. If another writer rotated it meanwhile, that rotation is adopted
                // instead.
                if (!invalidate && remoteAuthRefreshGenerationMatches(latest, session)) {
                    throw error
                }
                if (!remoteAuthPrincipalMatches(latest, session)) {
                    throw CancellationException("remote auth refresh superseded").apply { initCause(error) }
                }
                return requireNotNull(latest)
            }
            if (saveIfCurrent(refreshed, session)) {
                return refreshed
            }
            // The save lost a race with another writer, so return that writer's session if it
            // belongs to the same principal.
            val latest = load()
            if (!remoteAuthPrincipalMatches(latest, session)) {
                throw CancellationException("remote auth refresh superseded")
            }
            requireNotNull(latest)
        }
    }
}
