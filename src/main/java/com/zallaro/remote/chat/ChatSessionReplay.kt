/*
 * Holds an immutable snapshot of a chat session for replay: its messages plus execution state,
 * turn timing, activities, latest turn output and compaction markers.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.MessageSnapshot
import com.zallaro.remote.rcp.RcpActiveTurnTiming
import com.zallaro.remote.rcp.RcpCompactionMarker
import com.zallaro.remote.rcp.RcpTurnOutput
import com.zallaro.remote.rcp.RemoteActivitySnapshot

/**
 * Only messages is required; every other field defaults to null, false, true or an empty list.
 */
data class ChatSessionReplay(
    val messages: List<MessageSnapshot>,
    val executionStatus: String? = null,
    val executionStateCurrent: Boolean = true,
    val activeTurnTiming: RcpActiveTurnTiming? = null,
    val activeActivities: List<RemoteActivitySnapshot> = emptyList(),
    val hasMore: Boolean = false,
    val beforeMessageId: String? = null,
    val latestTurnOutput: RcpTurnOutput? = null,
    val compactionMarkers: List<RcpCompactionMarker> = emptyList(),
)
