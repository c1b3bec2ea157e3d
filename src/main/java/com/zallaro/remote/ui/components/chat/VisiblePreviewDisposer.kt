/*
 * Serves as a Compose effect disposal result that releases the visible preview consumer for its
 * owned source; with no owned source, disposal does nothing.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.data.ImageTransferSource

private class VisiblePreviewDisposer(
    private val ownedSource: ImageTransferSource?,
    private val coordinator: ImageTransferCoordinator,
) : DisposableEffectResult {
    override fun dispose() {
        ownedSource?.let(coordinator::releaseVisiblePreviewConsumer)
    }
}
