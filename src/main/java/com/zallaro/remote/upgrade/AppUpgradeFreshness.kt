/*
 * Persisted check-history snapshot that is passed to automatic-check scheduling.
 */
package com.zallaro.remote.upgrade

internal data class AppUpgradeFreshness(
    val checkedVersionCode: Long?,
    val lastSuccessAtMillis: Long?,
    val lastFailureAtMillis: Long?,
    val failureCount: Int,
)
