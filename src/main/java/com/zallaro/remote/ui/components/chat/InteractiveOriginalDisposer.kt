/*
 * Acts as a Compose effect disposal result that, when disposed, removes the interactive original
 * consumer registered with the coordinator for one transfer source.
 */
package com.zallaro.remote.ui.components.chat

import androidx.compose.runtime.DisposableEffectResult
import com.zallaro.remote.data.ImageTransferCoordinator
import com.zallaro.remote.data.ImageTransferSource

private class InteractiveOriginalDisposer(
    private val coordinator: ImageTransferCoordinator,
    private val transferSource: ImageTransferSource,
) : DisposableEffectResult {
    override fun dispose() {
        coordinator.removeInteractiveOriginalConsumer(transferSource)
    }
}
