/*
 * One page of message snapshots with a more-pages flag, a nullable before-message id and
 * compaction markers, empty by default.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.RcpCompactionMarker

data class ChatHistoryPage(
    val messages: List<MessageSnapshot>,
    val hasMore: Boolean,
    val beforeMessageId: String?,
    val compactionMarkers: List<RcpCompactionMarker> = emptyList(),
)
