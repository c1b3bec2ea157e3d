/*
 * Fetches the referral record and passes the normalized issuer to the parser along with the
 * response data.
 */
package com.zallaro.remote.data.account

import com.zallaro.remote.data.remote.RemoteAuthSession

internal suspend fun RemoteAccountApi.fetchReferralRequest(session: RemoteAuthSession): AccountReferral {
    val issuer = RemoteAccountApi.normalizedIssuer(session.issuer)
    return AccountWireParser.referral(requestJson(session, AccountEndpoint.REFERRAL, "/api/me/referral"), issuer)
}
