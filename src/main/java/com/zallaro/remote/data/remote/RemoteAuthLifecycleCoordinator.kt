/*
 * Links sign-out and session invalidation to the teardown of the authenticated runtime. Both paths
 * clear stored credentials first, then purge image transfers, stop the connection service and
 * disconnect. Refresh is handed to the auth store along with invalidateIfCurrent, so an
 * invalidating refresh also tears down. One process-wide instance holds the application context.
 */
package com.zallaro.remote.data.remote

import android.content.Context
import com.zallaro.remote.data.ConnectionManager
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.service.RemoteConnectionService

class RemoteAuthLifecycleCoordinator private constructor(context: Context) {
    private val application = context.applicationContext
    private val authStore = RemoteAuthStore.get(application)
    private val connection = ConnectionManager.get(application)
    private val imageTransfers = ImageTransferCoordinator.get(application)

    fun signOut(): RemoteAuthSession? {
        // Loaded before clearing so the caller still receives the session that was signed out.
        val previous = authStore.load()
        authStore.clear()
        cleanupAuthenticatedRuntime()
        return previous
    }

    fun invalidateIfCurrent(expected: RemoteAuthSession): Boolean {
        // If the store reports that expected is no longer current, nothing is torn down and false
        // is returned.
        if (!authStore.clearIfCurrent(expected)) return false
        cleanupAuthenticatedRuntime()
        return true
    }

    suspend fun refreshSingleFlight(
        source: RemoteAuthSession,
        refresh: suspend (RemoteAuthSession) -> RemoteAuthSession,
    ): RemoteAuthSession? = authStore.refreshSingleFlight(source, ::invalidateIfCurrent, refresh)

    private fun cleanupAuthenticatedRuntime() {
        imageTransfers.purgeAll()
        RemoteConnectionService.stop(application)
        connection.disconnect()
    }

    companion object {
        @Volatile
        private var instance: RemoteAuthLifecycleCoordinator? = null

        fun get(context: Context): RemoteAuthLifecycleCoordinator {
            // Double-checked locking: the volatile read skips the lock once the instance exists.
            return instance ?: synchronized(this) {
                instance ?: RemoteAuthLifecycleCoordinator(context).also { instance = it }
            }
        }
    }
}
