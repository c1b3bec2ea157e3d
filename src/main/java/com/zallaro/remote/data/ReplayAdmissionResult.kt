/*
 * Replay admission outcomes: a granted token, a skip, or an unavailable link with its retryable
 * flag.
 */
package com.zallaro.remote.data

sealed interface ReplayAdmissionResult {
    data class Admitted(val token: ReplayToken) : ReplayAdmissionResult
    data object Skipped : ReplayAdmissionResult
    data class Unavailable(
        val reason: LinkUnavailableReason,
        val retryable: Boolean
    ) : ReplayAdmissionResult
}
