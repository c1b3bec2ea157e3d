/*
 * Replay recovery outcomes: retry with a token, stale, or exhausted or unavailable, each carrying
 * a reason and retryable flag.
 */
package com.zallaro.remote.data

sealed interface ReplayRecoveryResult {
    data class Retry(val token: ReplayToken) : ReplayRecoveryResult
    data object Stale : ReplayRecoveryResult
    data class Exhausted(
        val reason: LinkUnavailableReason,
        val retryable: Boolean
    ) : ReplayRecoveryResult
    data class Unavailable(
        val reason: LinkUnavailableReason,
        val retryable: Boolean
    ) : ReplayRecoveryResult
}
