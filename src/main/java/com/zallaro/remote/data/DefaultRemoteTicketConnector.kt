/*
 * Lists the computers reachable through the remote manager and creates connection tickets to one
 * of them for this client device. Both public calls run inside withManagerAuth, which takes the
 * stored session, refreshing it first if expired, and passes the call to
 * retryRemoteManagerUnauthorizedOnce with one step that renews the session and one that clears it.
 * Each call builds its own RemoteManagerClient from the current access token and loads or creates
 * the device identity.
 */
package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteClientDeviceStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteManagerClient
import com.zallaro.remote.data.remote.RemoteManagerDeviceListItem
import com.zallaro.remote.data.remote.RemoteOAuthClient
import com.zallaro.remote.rcp.KeyExchange

internal class DefaultRemoteTicketConnector(
    private val authStore: RemoteAuthStore,
    private val clientDeviceStore: RemoteClientDeviceStore,
    private val oauthClient: RemoteOAuthClient,
    private val keyExchange: KeyExchange,
    private val managerBaseUrl: String = RemoteConfig.manager.baseUrl,
) : RemoteTicketConnector {
    override suspend fun discoverDevices(): List<RemoteManagerDeviceListItem> {
        return withManagerAuth { session ->
            val identity = clientDeviceStore.loadOrCreate()
            RemoteManagerClient(
                managerBaseUrl,
                session.accessToken,
            ).listDevices(identity)
        }
    }

    override suspend fun create(target: RemoteTicketReconnectTarget): RemoteTicketReconnectConnection {
        return withManagerAuth { session ->
            val identity = clientDeviceStore.loadOrCreate()
            // A new key pair is made for every ticket and returned with it, so the caller keeps
            // the pair whose key was sent to the manager.
            val keyPair = keyExchange.generateManagerModeKeyPair()
            val client = RemoteManagerClient(
                managerBaseUrl,
                session.accessToken,
            )
            val ticket = client.createConnection(
                target.computerId,
                identity,
                keyPair,
                target.hostPublicKey,
                target.initialRoute,
            )
            // The release callback closes over this client, so a later release uses the access
            // token that was current when the ticket was created.
            RemoteTicketReconnectConnection(
                ticket,
                keyPair,
                { connectionId -> client.releaseConnection(connectionId) },
            )
        }
    }

    private suspend fun <T> withManagerAuth(block: suspend (RemoteAuthSession) -> T): T {
        // This is a var because the renewal step reassigns it, and the block lambda reads the
        // variable each time it runs, so a retry uses the renewed session.
        var session = requireFreshAuthSession()
        return retryRemoteManagerUnauthorizedOnce(
            { block(session) },
            {
                val cached = authStore.load() ?: error("remote auth required")
                // Reuse a stored session only if another caller already replaced ours with a valid one.
                session = if (cached.accessToken == session.accessToken || cached.isExpired()) {
                    refreshAuthSession(cached)
                } else {
                    cached
                }
            },
            { authStore.clearIfCurrent(session) },
        )
    }

    private suspend fun requireFreshAuthSession(): RemoteAuthSession {
        // With no stored session, this fails with IllegalStateException before any request is
        // made.
        val cached = authStore.load() ?: error("remote auth required")
        return if (cached.isExpired()) refreshAuthSession(cached) else cached
    }

    /**
     * Hands oauthClient.refresh to the store's refreshSingleFlight as the function to run on the
     * session it passes back.
     */
    suspend fun refreshAuthSession(session: RemoteAuthSession): RemoteAuthSession {
        return authStore.refreshSingleFlight(session) { pendingSession ->
            oauthClient.refresh(pendingSession)
        }
    }
}
