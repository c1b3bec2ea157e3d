/*
 * Allows one top-of-history request per gesture: onUserViewport returns true only for the first
 * viewport report that is near and entering the top after onGestureStarted bumps the counter.
 */
package com.zallaro.remote.chat

class OlderHistoryTopEntryLatch {
    var gestureId = 0L
        private set

    private var requestedGestureId: Long? = null

    fun onGestureStarted(): Long {
        gestureId += 1L
        return gestureId
    }

    fun onUserViewport(
        nearTop: Boolean,
        enteringTop: Boolean,
    ): Boolean {
        // Zero means onGestureStarted was never called, so no request is allowed.
        val currentGestureId = gestureId
            .takeIf { it != 0L }
            ?: return false
        if (!nearTop || !enteringTop) {
            return false
        }

        // Request at most once per gesture.
        val shouldRequest = requestedGestureId != currentGestureId
        if (shouldRequest) {
            requestedGestureId = gestureId
        }
        return shouldRequest
    }
}
