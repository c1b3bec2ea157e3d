/*
 * Internal counterpart of authorizedRefresh that returns this client's refresh as a suspend
 * session-to-session function.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession
import com.zallaro.remote.data.remote.RemoteOAuthClient

internal fun RemoteOAuthClient.refreshedRefresh(): suspend (RemoteAuthSession) -> RemoteAuthSession =
    { refresh(it) }
