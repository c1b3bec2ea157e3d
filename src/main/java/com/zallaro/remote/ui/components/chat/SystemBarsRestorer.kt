/*
 * Undoes window changes when a Compose effect is disposed. It cancels any pending full-bounds
 * runnable on the given window's decor view, then puts back the activity decor foreground and
 * system bar appearance that were saved earlier.
 */
package com.zallaro.remote.ui.components.chat

import android.graphics.drawable.Drawable
import android.view.View
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.internal.Ref

private class SystemBarsRestorer(
    private val enforceFullBounds: Ref.ObjectRef<Runnable?>,
    private val activityDecorView: View?,
    private val previousActivityForeground: Drawable?,
    private val previousActivityAppearance: Int?,
    private val activityWindow: Window,
    private val appearanceMask: Int,
    private val window: Window?,
) : DisposableEffectResult {
    override fun dispose() {
        enforceFullBounds.element?.let { action ->
            window?.decorView?.removeCallbacks(action)
        }
        // This runs even when the saved foreground is null, so a null saved value clears the
        // foreground.
        activityDecorView?.foreground = previousActivityForeground
        // A null saved appearance skips the reset; otherwise only the bits in appearanceMask are
        // changed.
        previousActivityAppearance?.let {
            activityWindow.insetsController?.setSystemBarsAppearance(it, appearanceMask)
        }
    }
}
