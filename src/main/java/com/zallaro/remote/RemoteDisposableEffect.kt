/*
 * Undoes an effect's setup when it leaves composition: detaches a lifecycle observer from its
 * owner, then marks the app upgrade view model inactive.
 */
package com.zallaro.remote

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.zallaro.remote.upgrade.AppUpgradeViewModel

internal class RemoteDisposableEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val appUpgradeViewModel: AppUpgradeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        appUpgradeViewModel.setActive(false)
    }
}
