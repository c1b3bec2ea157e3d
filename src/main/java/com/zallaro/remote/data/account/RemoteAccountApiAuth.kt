package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthLifecycleCoordinator
import com.zallaro.remote.data.remote.RemoteAuthStore
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteOAuthClient

/**
 * The account API on the stored session: refreshes go through the lifecycle's single flight with
 * the OAuth client of the session's region.
 */
internal fun RemoteAccountApi(
    authStore: RemoteAuthStore,
    authLifecycle: RemoteAuthLifecycleCoordinator,
): RemoteAccountApi = RemoteAccountApi(
    loadSession = authStore::load,
    refreshSession = { session ->
        val region = RemoteConfig.oauthRegion(session.issuer, session.clientId) ?: RemoteConfig.defaultOAuthRegion
        authLifecycle.refreshSingleFlight(session, RemoteOAuthClient(RemoteConfig.oauth(region)).authorizedRefresh())
    },
)
