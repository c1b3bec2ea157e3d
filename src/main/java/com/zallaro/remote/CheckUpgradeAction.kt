package com.zallaro.remote

import com.zallaro.remote.upgrade.AppUpgradeViewModel

/**
 * Settings' upgrade-check callback; always a manual check.
 */
internal class CheckUpgradeAction(
    private val appUpgradeViewModel: AppUpgradeViewModel,
) : () -> Unit {
    override fun invoke() = appUpgradeViewModel.check(manual = true)
}
