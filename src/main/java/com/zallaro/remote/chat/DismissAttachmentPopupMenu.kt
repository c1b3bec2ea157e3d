/*
 * Dismisses the ATTACHMENT popup menu through dismissPopupMenu, passing along a coroutine scope
 * and the shared record of the latest popup dismissal, which pairs a menu with a Long.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class DismissAttachmentPopupMenu(private val onCloseSettings: () -> Unit,
    private val scope: CoroutineScope,
    private val activeMenu: MutableState<ComposerActionMenu?>,
    private val recentPopupDismissal: MutableState<Pair<ComposerActionMenu, Long>?>,
    private val onMenuInteractionShieldChange: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        // The arguments follow a different order from the constructor's, so match them by name
        // when editing.
        dismissPopupMenu(onCloseSettings, scope, activeMenu, recentPopupDismissal,
            onMenuInteractionShieldChange, ComposerActionMenu.ATTACHMENT)
}
}
