/*
 * Serializable page of older session messages; omitted markers, hasMore and beforeMessageId decode
 * as empty, false and null.
 */
package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable

@Serializable
data class SessionMessagesLoadOlderResult(
    val messages: List<MessageSnapshot>,
    val compactionMarkers: List<RcpCompactionMarker> = emptyList(),
    val hasMore: Boolean = false,
    val beforeMessageId: String? = null,
)
