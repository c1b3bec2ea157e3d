package com.zallaro.remote.chat

import android.os.SystemClock

/**
 * Active-turn elapsed time: a baseline received for the anchor message,
 * advanced by device monotonic time since it was received and never
 * reported below zero.
 */
data class ActiveTurnClock(
    val anchorMessageId: String,
    val baselineElapsedMs: Long,
    val receivedAtElapsedRealtimeMs: Long,
) {
    /**
     * Example: baseline 5000, received at 100000, now 103000 gives 8000; a result below zero is
     * reported as 0.
     */
    fun elapsedMs(nowElapsedRealtimeMs: Long = SystemClock.elapsedRealtime()): Long =
        (baselineElapsedMs + (nowElapsedRealtimeMs - receivedAtElapsedRealtimeMs)).coerceAtLeast(0L)
}
