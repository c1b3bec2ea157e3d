/*
 * Two buffered kinds, Text with a message id and Thinking without one, share this interface.
 * Callers can then append to and size either kind the same way, and convert it into its matching
 * RcpEvent variant for a session.
 */
package com.zallaro.remote.data

import com.zallaro.remote.rcp.RcpEvent

// 流式分段缓冲区。每个分段只追加到 StringBuilder 并累计帧数，
// 在 toEvent 时才一次性生成字符串并构造事件。
internal sealed interface PendingStreamingDelta {
    fun append(value: String)
    fun toEvent(sessionId: String): RcpEvent
    val charCount: Int
    val frameCount: Int

    /**
     * frameCount defaults to 1 for the frame the builder is created with, and each append adds
     * one. A builder created from one frame and appended to twice reports 3.
     */
    data class Text(
        val messageId: String,
        val delta: StringBuilder,
        override var frameCount: Int = 1,
    ) : PendingStreamingDelta {
        override val charCount: Int get() = delta.length

        override fun toEvent(sessionId: String): RcpEvent =
            RcpEvent.TextDelta(messageId, delta.toString(), sessionId)

        override fun append(value: String) {
            delta.append(value)
            frameCount += 1
        }
    }

    data class Thinking(
        val delta: StringBuilder,
        override var frameCount: Int = 1,
    ) : PendingStreamingDelta {
        override val charCount: Int get() = delta.length

        override fun toEvent(sessionId: String): RcpEvent =
            RcpEvent.ThinkingDelta(delta.toString(), sessionId)

        override fun append(value: String) {
            delta.append(value)
            frameCount += 1
        }
    }
}
