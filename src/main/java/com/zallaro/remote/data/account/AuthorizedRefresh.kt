/*
 * Exposes this client's refresh as a suspend function from a session to its refreshed session.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteOAuthClient

fun RemoteOAuthClient.authorizedRefresh(): suspend (RemoteAuthSession) -> RemoteAuthSession =
    { refresh(it) }
