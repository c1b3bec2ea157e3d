/*
 * Serves as a Compose DisposableEffect cleanup: the caller passes in earlier bar settings, and
 * dispose writes each one back onto the held Window.
 */
package com.zallaro.remote.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

// Restores the window's previous system bar colors and appearance when disposed.
internal class SyncDimDialogSystemBarsRestore(
    private val window: Window,
    private val previousStatusBarColor: Int,
    private val previousNavigationBarColor: Int,
    private val previousDividerColor: Int,
    private val previousContrastEnforced: Boolean,
    private val previousAppearance: Int?,
    private val appearanceMask: Int,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = previousStatusBarColor
        window.navigationBarColor = previousNavigationBarColor
        window.navigationBarDividerColor = previousDividerColor
        window.isNavigationBarContrastEnforced = previousContrastEnforced
        // A null previousAppearance or null insetsController skips this step; otherwise only the
        // bits in appearanceMask are changed.
        previousAppearance?.let { previous ->
            window.insetsController?.setSystemBarsAppearance(previous, appearanceMask)
        }
    }
}
