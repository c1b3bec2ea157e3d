/*
 * Pairs a tool result with its source protocol message id.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.MessagePart

internal data class IndexedToolResult(
    val result: MessagePart.ToolResult,
    val sourceProtocolMessageId: String,
)
