/*
 * Fetches the account's usage from the usage path and parses it into AccountUsage.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession

internal suspend fun RemoteAccountApi.fetchUsageRequest(session: RemoteAuthSession): AccountUsage =
    AccountWireParser.usage(requestJson(session, AccountEndpoint.USAGE, "/api/me/usage"))
