/*
 * Traces a closed circle of radius 7.5 centred at (10.5, 10.5), using two half arcs between the
 * bottom point (10.5, 18) and the top point (10.5, 3).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SearchIconCircle : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(10.5f, 18.0f)
        path.arcTo(7.5f, 7.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, 10.5f, 3.0f)
        path.arcTo(7.5f, 7.5f, 0f, isMoreThanHalf = true, isPositiveArc = false, 10.5f, 18.0f)
        path.close()
    }
}
