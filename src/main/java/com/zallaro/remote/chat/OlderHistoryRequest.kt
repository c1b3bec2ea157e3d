/*
 * Identifies one older-history request by id and generation, anchored before a given message id.
 */
package com.zallaro.remote.chat

data class OlderHistoryRequest(
    val id: Long,
    val generation: Long,
    val beforeMessageId: String,
)
