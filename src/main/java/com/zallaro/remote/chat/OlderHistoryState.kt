/*
 * Pairs whether more history exists with the current phase, defaulting to no more history and
 * idle.
 */
package com.zallaro.remote.chat

data class OlderHistoryState(
    val hasMore: Boolean = false,
    val phase: OlderHistoryPhase = OlderHistoryPhase.Idle,
)
