/*
 * Sealed runtime exceptions for remote OAuth failures, each carrying a code that is also built
 * into its message.
 */
package com.zallaro.remote.data.remote

sealed class RemoteAuthError(
    message: String,
) : RuntimeException(message) {
    data class AuthorizationRejected(val code: String) :
        RemoteAuthError("remote authorization rejected: $code")

    data class InvalidCallback(val code: String) :
        RemoteAuthError("remote auth callback invalid: $code")

    data class InvalidToken(val code: String) :
        RemoteAuthError("remote token invalid: $code")

    /**
     * Keeps the HTTP status as its own field next to the code, so it can be read without parsing
     * the message text.
     */
    data class Http(val status: Int, val code: String) :
        RemoteAuthError("remote OAuth HTTP $status: $code")
}
