/*
 * Builds a circle of radius 10 around (12, 12) from two half arcs, from the top point (12, 2) to
 * the bottom (12, 22) and back.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object CirclePath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(12.0f, 2.0f)
        path.arcTo(10.0f, 10.0f, 0.0f, isMoreThanHalf = true, isPositiveArc = false, 12.0f, 22.0f)
        path.arcTo(10.0f, 10.0f, 0.0f, isMoreThanHalf = true, isPositiveArc = false, 12.0f, 2.0f)
        path.close()
    }
}
