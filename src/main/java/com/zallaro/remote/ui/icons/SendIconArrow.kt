/*
 * Outlines the closed paper-plane shape as one path built from relative steps, with radius-0.5
 * arcs rounding the bottom tip, the right tip and the left tip.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SendIconArrow : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(14.536f, 21.686f)
        path.arcToRelative(0.5f, 0.5f, 0f, isMoreThanHalf = false, isPositiveArc = false, 0.937f, -0.024f)
        path.lineToRelative(6.5f, -19.0f)
        path.arcToRelative(0.496f, 0.496f, 0f, isMoreThanHalf = false, isPositiveArc = false, -0.635f, -0.635f)
        path.lineToRelative(-19.0f, 6.5f)
        path.arcToRelative(0.5f, 0.5f, 0f, isMoreThanHalf = false, isPositiveArc = false, -0.024f, 0.937f)
        // From (2.314, 9.464) this edge runs to (10.244, 12.644), the radius-2 arc bends it to
        // (11.356, 13.754), and close returns straight to the start (14.536, 21.686).
        path.lineToRelative(7.93f, 3.18f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.112f, 1.11f)
        path.close()
    }
}
