/*
 * Consumes a stream of scrolling flags, where true clears focus and hides the keyboard and false
 * is ignored.
 */
package com.zallaro.remote.remote

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

// Drops focus and hides the keyboard once the list starts scrolling.
private class ProjectSessionListFocusCollector(
    private val focusManager: FocusManager,
    private val keyboardController: SoftwareKeyboardController?,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            // Forcing clears focus even when the focused element would otherwise keep it.
            focusManager.clearFocus(force = true)
            // With no keyboard controller, only focus is cleared.
            keyboardController?.hide()
        }
    }
}
