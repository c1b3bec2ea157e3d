/*
 * Applies a usage reset for a subscription by sending a JSON body built here through
 * applyResetRequest.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession

suspend fun RemoteAccountApi.applyReset(
    session: RemoteAuthSession,
    subscriptionId: Int,
    resetType: UsageResetType,
    idempotencyKey: String
): UsageResetApplyResult {
    // Field names are snake_case, and the reset type is sent as its wireValue.
    val body = "{\"subscription_id\":$subscriptionId,\"reset_type\":\"${resetType.wireValue}\",\"idempotency_key\":\"$idempotencyKey\"}"
    return parse(AccountEndpoint.RESET_APPLY) { applyResetRequest(session, body) }
}
