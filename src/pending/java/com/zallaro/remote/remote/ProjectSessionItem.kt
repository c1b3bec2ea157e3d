/*
 * Draws the row for the session at a list index within one project, showing it as connecting when
 * its cache key equals the connecting key.
 */
package com.zallaro.remote.remote

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class ProjectSessionItem(
    private val items: List<RemoteSessionUi>,
    private val project: RemoteProjectUi,
    private val connectingSessionKey: String?,
    private val interactionBlocked: Boolean,
    private val onOpenSession: (RemoteProjectUi, RemoteSessionUi, () -> Unit, () -> Unit) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val session = items[i]
        SessionProjectionRow(
            project = project,
            session = session,
            isConnecting = connectingSessionKey == remoteSessionCacheKey(project, session.id),
            disabled = interactionBlocked,
            onClick = onOpenSession,
        )
    }
}
