package com.zallaro.remote.ui.components

import android.view.WindowInsetsController
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider
import com.zallaro.remote.ui.theme.DimTheme

/**
 * Inside a full-screen Dialog: paints the dialog window's system bars with the theme background
 * and matching icon appearance, and restores the previous bars when it leaves. Outside a dialog
 * window it does nothing.
 */
@Composable
fun SyncDimDialogSystemBars() {
    val window = (LocalView.current.parent as? DialogWindowProvider)?.window
    val background = DimTheme.colors.background
    DisposableEffect(window, background) {
        if (window == null) return@DisposableEffect SyncDimDialogSystemBarsNoOpResult()
        val mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
            WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
        val restore = SyncDimDialogSystemBarsRestore(
            window = window,
            previousStatusBarColor = window.statusBarColor,
            previousNavigationBarColor = window.navigationBarColor,
            previousDividerColor = window.navigationBarDividerColor,
            previousContrastEnforced = window.isNavigationBarContrastEnforced,
            previousAppearance = window.insetsController?.systemBarsAppearance,
            appearanceMask = mask,
        )
        window.statusBarColor = background.toArgb()
        window.navigationBarColor = background.toArgb()
        window.navigationBarDividerColor = background.toArgb()
        window.isNavigationBarContrastEnforced = false
        // Light bars get dark icons.
        window.insetsController?.setSystemBarsAppearance(if (background.luminance() > 0.5f) mask else 0, mask)
        restore
    }
}
