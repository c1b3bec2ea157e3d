/*
 * Reads the usage-reset batches from the usage-resets path and parses them with AccountWireParser.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession

internal suspend fun RemoteAccountApi.fetchResetBatchesRequest(session: RemoteAuthSession): UsageResetBatches =
    AccountWireParser.resetBatches(requestJson(session, AccountEndpoint.RESET_BATCHES, "/api/me/usage-resets"))
