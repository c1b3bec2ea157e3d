/*
 * Binds the shield and settings-close callbacks and the shared active-menu state to the MODEL
 * menu, so a no-argument callback can dismiss it through dismissMenu.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal class DismissModelMenu(private val onMenuInteractionShieldChange: (Boolean) -> Unit,
    private val onCloseSettings: () -> Unit, private val activeMenu: MutableState<ComposerActionMenu?>,
) : Function0<Unit> {
    override fun invoke() {
        dismissMenu(onMenuInteractionShieldChange, onCloseSettings, activeMenu,
            ComposerActionMenu.MODEL)
}
}
