/*
 * Pairs an anchor message id with the elapsed milliseconds of an active turn's timing.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpActiveTurnTiming(
    val anchorMessageId: String,
    val elapsedMs: Long,
)
