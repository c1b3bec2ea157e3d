package com.zallaro.remote.ui.components

import androidx.compose.runtime.DisposableEffectResult

/**
 * Dispose result with nothing to undo; dispose() has no effect.
 */
private class SyncDimDialogSystemBarsNoOpResult : DisposableEffectResult {
    override fun dispose() = Unit
}
