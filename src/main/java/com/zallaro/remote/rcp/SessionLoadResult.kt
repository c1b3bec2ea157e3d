package com.zallaro.remote.rcp

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Paged result of loading a session.
 */
@Serializable
data class SessionLoadResult(
    val session: SessionSummary? = null,
    val messages: List<MessageSnapshot>,
    val compactionMarkers: List<RcpCompactionMarker> = emptyList(),
    val hasMore: Boolean = false,
    val beforeMessageId: String? = null,
    val activeActivities: List<RemoteActivitySnapshot> = emptyList(),
    val latestTurnOutput: RcpTurnOutput? = null,
    val activeTurnTiming: RcpActiveTurnTiming? = null,
    /**
     * Not serialized; decoded instances always have it false.
     */
    @Transient
    val liveEventsAdvanced: Boolean = false,
)
