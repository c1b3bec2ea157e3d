/*
 * Sealed remote manager failures, thrown as RuntimeException, so callers can match on
 * Unauthorized, Forbidden carrying a code, or Http carrying status, code and an optional retry
 * delay in milliseconds.
 */
package com.zallaro.remote.data.remote

sealed class RemoteManagerError(message: String) : RuntimeException(message) {
    data object Unauthorized : RemoteManagerError("remote auth required")
    data class Forbidden(val code: String) : RemoteManagerError("remote manager forbidden: $code")
    data class Http(
        val status: Int,
        val code: String,
        val retryAfterMillis: Long? = null,
    ) : RemoteManagerError("remote manager HTTP $status: $code")
}
