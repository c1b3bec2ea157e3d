/*
 * Wraps an OAuth client so that calling the instance with a session returns the result of the
 * client's refresh.
 */
package com.zallaro.remote.remote

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteOAuthClient

private class RefreshAuthSessionFunction(private val client: RemoteOAuthClient) {
    suspend operator fun invoke(session: RemoteAuthSession): RemoteAuthSession {
        return client.refresh(session)
    }
}
