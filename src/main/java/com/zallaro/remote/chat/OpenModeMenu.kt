/*
 * Gives the composer a no-argument action that opens the MODE menu through openMenu. It passes
 * along the shield callback, the open and close settings callbacks, and the shared active-menu and
 * recent-dismissal states.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState

internal class OpenModeMenu(private val onMenuInteractionShieldChange: (Boolean) -> Unit,
    private val onCloseSettings: () -> Unit, private val onOpenSettings: () -> Unit,
    private val recentPopupDismissal: MutableState<Pair<ComposerActionMenu, Long>?>,
    private val activeMenu: MutableState<ComposerActionMenu?>,
) : Function0<Unit> {
    override fun invoke() {
        openMenu(onMenuInteractionShieldChange, onCloseSettings, onOpenSettings,
            recentPopupDismissal, activeMenu, ComposerActionMenu.MODE)
}
}
