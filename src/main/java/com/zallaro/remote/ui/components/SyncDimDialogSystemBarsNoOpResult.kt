/*
 * A DisposableEffectResult whose dispose returns Unit and changes nothing.
 */
package com.zallaro.remote.ui.components

import androidx.compose.runtime.DisposableEffectResult

internal class SyncDimDialogSystemBarsNoOpResult : DisposableEffectResult {
    override fun dispose() = Unit
}
