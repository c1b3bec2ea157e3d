/*
 * Compose's Popup calls calculatePosition with the anchor bounds and the measured popup size, and
 * the provider returns the popup's top-left offset in the window.
 */
package com.zallaro.remote.chat

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the popup above its anchor, separated by [gapPx], clamped
 * horizontally inside the safe edges plus [horizontalMarginPx] and kept
 * below [safeTopPx].
 */
internal data class AgentActivityPopupPositionProvider(
    val gapPx: Int,
    val horizontalMarginPx: Int,
    val safeLeftPx: Int,
    val safeTopPx: Int,
    val safeRightEdgePx: Int,
) : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        // In RTL the popup's right edge lines up with the anchor's right edge; in LTR their left
        // edges line up.
        val rawX = when (layoutDirection) {
            LayoutDirection.Ltr -> anchorBounds.left
            LayoutDirection.Rtl -> anchorBounds.right - popupContentSize.width
        }
        val minX = safeLeftPx + horizontalMarginPx
        // When the popup is wider than the safe span, maxX is raised to minX so coerceIn gets a
        // valid range and the popup pins to the left margin; e.g. left 0, margin 16, right edge
        // 400, width 500 gives minX = maxX = 16.
        val maxX = (safeRightEdgePx - horizontalMarginPx - popupContentSize.width).coerceAtLeast(minX)
        // With too little room above the anchor, y is clamped to safeTopPx, so the popup can
        // overlap the anchor instead of moving below it.
        val y = (anchorBounds.top - gapPx - popupContentSize.height).coerceAtLeast(safeTopPx)
        return IntOffset(rawX.coerceIn(minX, maxX), y)
    }
}
