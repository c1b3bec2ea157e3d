/*
 * Pairs a top status kind with an optional message and a retry flag.
 */
package com.zallaro.remote.chat

data class ChatTopStatusPresentation(
    val kind: ChatTopStatusKind,
    val message: String? = null,
    val retryAvailable: Boolean = false,
)
