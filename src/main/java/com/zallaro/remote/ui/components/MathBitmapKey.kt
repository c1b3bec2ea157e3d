/*
 * Identifies a LaTeX bitmap by source, display mode, color and font size stored as raw Int bits.
 */
package com.zallaro.remote.ui.components

internal data class MathBitmapKey(
    val latex: String,
    val displayMode: Boolean,
    val color: Int,
    val fontSizePxBits: Int
) {
    /**
     * Converts the stored bits back, so equality compares exact bit patterns.
     */
    val fontSizePx: Float get() = Float.fromBits(fontSizePxBits)
}
