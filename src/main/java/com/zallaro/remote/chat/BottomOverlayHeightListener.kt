/*
 * Copies only the height of each reported IntSize into shared Compose state, discarding the width.
 */
package com.zallaro.remote.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private class BottomOverlayHeightListener(
    private val bottomOverlayHeightPx: MutableState<Int>,
) : (IntSize) -> Unit {
    override fun invoke(size: IntSize) {
        bottomOverlayHeightPx.value = size.height
    }
}
