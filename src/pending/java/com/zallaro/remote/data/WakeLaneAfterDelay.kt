/*
 * Sleeps until nextAt, at least 1 ms, then wakes the lane's loop.
 */
package com.zallaro.remote.data

import kotlinx.coroutines.delay

internal suspend fun wakeLaneAfterDelay(nextAt: Long, now: Long, lane: ImageTransferCoordinator.Lane) {
        delay((nextAt - now).coerceAtLeast(1L))
        lane.wake.trySend(Unit)
    }
