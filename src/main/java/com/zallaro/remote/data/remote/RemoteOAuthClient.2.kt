package com.zallaro.remote.data.remote

// A refresh failure ends the session only when some auth error in the cause chain marks the
// credentials as rejected, and none of them is a transient (retryable) HTTP status.
internal fun remoteAuthRefreshFailureInvalidatesSession(error: Throwable): Boolean {
    val authErrors = generateSequence(error) { it.cause }.filterIsInstance<RemoteAuthError>().toList()
    // A transient status anywhere in the chain vetoes invalidation, even when another error there
    // reports invalid_grant.
    if (authErrors.any { it is RemoteAuthError.Http && it.status.remoteOAuthIsRetryableStatus() }) return false
    if (authErrors.isEmpty()) return false
    return authErrors.any { authError ->
        when (authError) {
            is RemoteAuthError.InvalidToken -> true
            is RemoteAuthError.Http -> {
                // A 401 counts as rejection whatever its error code.
                authError.status == 401 ||
                    authError.code == "invalid_client" ||
                    authError.code == "invalid_grant" ||
                    authError.code == "invalid_token"
            }
            else -> false
        }
    }
}

/**
 * Timeouts, rate limits and every 5xx are retryable, e.g. 503; other 4xx such as 400 are not.
 */
internal fun Int.remoteOAuthIsRetryableStatus(): Boolean = this == 408 || this == 429 || this in 500..599
