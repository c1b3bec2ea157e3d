/*
 * Outcome is either Ready, with a LinkLease and reuse flag, or Unavailable, with a reason and
 * retry flag.
 */
package com.zallaro.remote.data

sealed interface EnsureReadyResult {
    data class Ready(
        val lease: LinkLease,
        val reused: Boolean
    ) : EnsureReadyResult

    data class Unavailable(
        val reason: LinkUnavailableReason,
        val retryable: Boolean
    ) : EnsureReadyResult
}
