package com.zallaro.remote.upgrade

/** A successful check stays fresh this long for the same installed version. */
private const val AUTOMATIC_CHECK_TTL_MS = 6 * 60 * 60 * 1_000L

/** After failures, automatic checks back off from this delay, doubling up to the TTL. */
private const val FAILURE_BACKOFF_BASE_MS = 5 * 60 * 1_000L

/** Only a version newer than the installed one is offered. */
internal fun selectAvailableUpgrade(installedVersionCode: Long, info: AppUpgradeInfo?): AppUpgradeInfo? =
    info?.takeIf { it.versionCode > installedVersionCode }

/**
 * The earliest time of the next automatic check: now when this version was never checked, else
 * after the failure backoff, else when the last success goes stale.
 */
internal fun nextAutomaticUpgradeAtMillis(
    nowMillis: Long,
    installedVersionCode: Long,
    freshness: AppUpgradeFreshness,
): Long {
    if (freshness.checkedVersionCode != installedVersionCode) return nowMillis
    val lastFailure = freshness.lastFailureAtMillis
    if (freshness.failureCount > 0 && lastFailure != null) {
        val shift = (freshness.failureCount - 1).coerceAtMost(6)
        return lastFailure + (FAILURE_BACKOFF_BASE_MS shl shift).coerceAtMost(AUTOMATIC_CHECK_TTL_MS)
    }
    return freshness.lastSuccessAtMillis?.plus(AUTOMATIC_CHECK_TTL_MS) ?: nowMillis
}

internal fun shouldRequestAutomaticUpgrade(
    nowMillis: Long,
    installedVersionCode: Long,
    freshness: AppUpgradeFreshness,
): Boolean = nowMillis >= nextAutomaticUpgradeAtMillis(nowMillis, installedVersionCode, freshness)

/**
 * A forced update always shows. Another shows only when eligible (a manual check or the first
 * detection in this process) and its version is not snoozed until a later time.
 */
internal fun shouldShowUpgrade(
    info: AppUpgradeInfo?,
    forceEligible: Boolean,
    skippedVersionCode: Long?,
    snoozeUntilMillis: Long?,
    nowMillis: Long,
): Boolean {
    if (info == null) return false
    if (info.updateType.forced) return true
    val snoozed = skippedVersionCode == info.versionCode && snoozeUntilMillis != null && nowMillis < snoozeUntilMillis
    return forceEligible && !snoozed
}
