/*
 * Sends the body to the reset-apply path via requestJson and parses the reply with
 * AccountWireParser.applyResult.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession

internal suspend fun RemoteAccountApi.applyResetRequest(
    session: RemoteAuthSession,
    body: String
): UsageResetApplyResult =
    AccountWireParser.applyResult(requestJson(session, AccountEndpoint.RESET_APPLY, "/api/me/usage-resets/apply", body))
