/*
 * Serializable record of a compaction: its id, anchor message id, creation-time string and reason.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class RcpCompactionMarker(
    val id: String,
    val anchorMessageId: String,
    val createdAt: String,
    val reason: String,
)
