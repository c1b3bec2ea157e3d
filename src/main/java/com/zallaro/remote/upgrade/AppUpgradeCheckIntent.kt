package com.zallaro.remote.upgrade

/** Reason for an upgrade check, with its wire name. */
enum class AppUpgradeCheckIntent(val wireName: String) {
    Launch("launch"),
    Foreground("foreground"),
    Timer("timer"),
    NetworkRestored("network_restored"),
    Manual("manual"),
    ;

    /** True only for user-initiated checks. */
    val manual: Boolean get() = this == Manual

    /** Every entry point except [Manual] counts toward automatic backoff. */
    val countsTowardAutomaticBackoff: Boolean get() = this != Manual
}
