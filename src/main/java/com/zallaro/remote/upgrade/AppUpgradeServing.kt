/*
 * Upgrade backend contract: check returns an offer or null, and download fetches the file while
 * reporting progress, which may be null.
 */
package com.zallaro.remote.upgrade

import java.io.File

internal interface AppUpgradeServing {
    suspend fun check(input: AppUpgradeRequest): AppUpgradeInfo?
    suspend fun download(info: AppUpgradeInfo, onProgress: (Int?) -> Unit): File
}
