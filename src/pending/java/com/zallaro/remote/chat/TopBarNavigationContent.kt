package com.zallaro.remote.chat

import androidx.compose.runtime.Composable
import com.zallaro.remote.ui.components.DimBackButton
import com.zallaro.remote.ui.components.DimIconButton
import com.zallaro.remote.ui.icons.DimIcons

/**
 * Both callbacks are fixed at construction, and null hides that button. When both are set,
 * onOpenDrawer is never used.
 */
private class TopBarNavigationContent(
    private val onBack: (() -> Unit)?,
    private val onOpenDrawer: (() -> Unit)?,
) {
    // A back button takes precedence over the drawer button; with neither, nothing is shown.
    @Composable
    fun Content() {
        if (onBack != null) {
            DimBackButton(onBack)
        } else if (onOpenDrawer != null) {
            DimIconButton(DimIcons.list, onClick = onOpenDrawer)
        }
    }
}
