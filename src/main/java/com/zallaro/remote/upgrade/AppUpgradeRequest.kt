/*
 * Device and user details built fresh for each upgrade check request.
 */
package com.zallaro.remote.upgrade

internal data class AppUpgradeRequest(
    val locale: String,
    val manufacturer: String,
    val osVersion: String,
    val uid: String,
    val abi: String,
)
