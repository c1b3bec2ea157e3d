/*
 * Admitted replay identity: route, epoch, link generation, event cursor and random diagnosticId.
 */
package com.zallaro.remote.data

data class ReplayToken(
    val routeKey: String,
    val lifecycleEpoch: Long,
    val linkGeneration: Long,
    val eventCursor: Long,
    val diagnosticId: String
)
