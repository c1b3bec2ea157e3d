/*
 * Immutable screen state that the view model replaces by copy; progress and apk belong to the
 * current available upgrade's download.
 */
package com.zallaro.remote.upgrade

import java.io.File

internal data class AppUpgradeUiState(
    val checking: Boolean = false,
    val available: AppUpgradeInfo? = null,
    val sheetVisible: Boolean = false,
    val downloadState: AppUpgradeDownloadState = AppUpgradeDownloadState.Idle,
    val progress: Int? = null,
    val apk: File? = null,
    val notice: String? = null,
)
