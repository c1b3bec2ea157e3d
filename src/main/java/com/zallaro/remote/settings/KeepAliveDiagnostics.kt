package com.zallaro.remote.settings

/**
 * Two independent flags; true means that requirement is already satisfied.
 */
data class KeepAliveDiagnostics(
    val notificationPermissionGranted: Boolean,
    val batteryOptimizationIgnored: Boolean
)
