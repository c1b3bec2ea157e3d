/*
 * Releases a reconnect connection. Any thrown error, cancellation included, is logged as a warning
 * and not rethrown.
 */
package com.zallaro.remote.data

import com.zallaro.remote.logging.AppLogger

private suspend fun ConnectionManager.releaseRemoteTicketConnectionQuietly(
    connection: RemoteTicketReconnectConnection,
) {
    runCatching { connection.release() }
        .onFailure { error -> AppLogger.warn("connection", "remote ticket release failed", throwable = error) }
}
