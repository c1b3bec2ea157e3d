package com.zallaro.remote.settings

/**
 * Independent flags; true means that requirement is already satisfied.
 */
data class KeepAliveDiagnostics(
    val notificationPermissionGranted: Boolean,
    val batteryOptimizationIgnored: Boolean,
    val remoteServiceConfigured: Boolean,
    val remoteServiceRunning: Boolean,
)
