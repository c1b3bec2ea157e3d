/*
 * Places the composer bubble popup above its anchor, horizontally through composerBubbleLeftPx and
 * vertically inside the window margins.
 */
package com.zallaro.remote.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

internal class ComposerBubblePopupPositionProvider(
    val anchorBoundsInWindow: IntRect,
    val verticalGapPx: Int,
    val horizontalMarginPx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // The stored window-space anchor bounds are used rather than the anchorBounds argument.
        val left = composerBubbleLeftPx(
            anchorCenterXPx = anchorBoundsInWindow.left + anchorBoundsInWindow.width / 2,
            windowWidthPx = windowSize.width,
            bubbleWidthPx = popupContentSize.width,
            horizontalMarginPx = horizontalMarginPx,
        )
        // Flooring at the margin keeps the coerceIn range below non-empty when the popup is taller
        // than the window.
        val maxTop = (
            windowSize.height -
                horizontalMarginPx -
                popupContentSize.height
            ).coerceAtLeast(horizontalMarginPx)
        // With a window height of 1000, margin 16, popup 200, anchor top 100 and gap 8, the raw
        // top is -108, clamped to 16.
        val top = (
            anchorBoundsInWindow.top -
                verticalGapPx -
                popupContentSize.height
            ).coerceIn(horizontalMarginPx, maxTop)
        return IntOffset(left, top)
    }
}
