/*
 * Bundles one endpoint's status, host key and loaded sessions into a single result.
 */
package com.zallaro.remote.remote

data class RemoteEndpointSessionLoad(
    val endpointId: String,
    val status: String,
    val hostPublicKey: String,
    val sessions: List<RemoteSessionUi>,
)
