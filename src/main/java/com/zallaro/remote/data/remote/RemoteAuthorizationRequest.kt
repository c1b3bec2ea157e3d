/*
 * Authorization URL paired with the pending state to finish it.
 */
package com.zallaro.remote.data.remote

data class RemoteAuthorizationRequest(
    val url: String,
    val pending: PendingRemoteAuthorization,
)
