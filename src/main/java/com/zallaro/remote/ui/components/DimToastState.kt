/*
 * Holds at most one current toast as Compose state, so readers recompose when it changes. Each
 * show replaces the current toast with a fresh id, and dismiss clears it only when the id matches.
 */
package com.zallaro.remote.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class DimToastState {
    private var nextId = 0L

    var current: DimToastItem? by mutableStateOf(null)
        private set

    fun show(
        message: String,
        variant: DimSnackbarVariant = DimSnackbarVariant.Default,
    ) {
        // A blank message throws IllegalArgumentException before any state changes.
        require(message.isNotBlank()) { "Toast message must not be blank" }
        // The counter is incremented before use, so the first toast gets id 1.
        nextId++
        current = DimToastItem(
            id = nextId,
            message = message,
            variant = variant,
        )
    }

    /**
     * A dismiss carrying an older id leaves a newer toast in place.
     */
    internal fun dismiss(id: Long) {
        if (current?.id == id) {
            current = null
        }
    }
}
