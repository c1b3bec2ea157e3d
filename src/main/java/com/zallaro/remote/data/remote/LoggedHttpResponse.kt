package com.zallaro.remote.data.remote

/**
 * A response already read and logged: status, body text and Retry-After in milliseconds.
 */
internal data class LoggedHttpResponse(
    val code: Int,
    val isSuccessful: Boolean,
    val body: String,
    val retryAfterMillis: Long?,
)
