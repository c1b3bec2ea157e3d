/*
 * One upgrade offer; its versionCode and downloadUrl together identify its download.
 */
package com.zallaro.remote.upgrade

internal data class AppUpgradeInfo(
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
    val updateType: AppUpdateType,
    val features: String,
    val officialSite: String?,
)
