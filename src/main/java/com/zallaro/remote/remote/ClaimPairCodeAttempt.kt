/*
 * Claims a pair code through a manager client built from the configured base URL and the session's
 * access token.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteAuthorizedClient
import com.zallaro.remote.data.remote.RemoteConfig
import com.zallaro.remote.data.remote.RemoteManagerClient

/**
 * Returns the authorized client from the claim, and any exception from the claim reaches the
 * caller.
 */
internal suspend fun claimPairCodeAttempt(
    session: RemoteAuthSession,
    pairCode: String,
    model: RemoteHomeViewModel,
): RemoteAuthorizedClient = RemoteManagerClient(
    RemoteConfig.manager.baseUrl,
    session.accessToken,
).claimPairIntent(
    pairCode,
    model.clientDeviceStore.loadOrCreate(),
)
