package com.zallaro.remote.chat

/**
 * Safe content viewport bounds in pixels.
 */
data class AgentActivitySafeViewport(
    val leftPx: Int,
    val topPx: Int,
    val rightPx: Int,
    val bottomPx: Int,
) {
    /**
     * Not clamped: negative when rightPx is below leftPx, likewise for height.
     */
    val widthPx: Int get() = rightPx - leftPx
    val heightPx: Int get() = bottomPx - topPx
}
