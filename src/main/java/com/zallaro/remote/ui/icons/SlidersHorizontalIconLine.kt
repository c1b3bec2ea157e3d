/*
 * Draws the line at y = 4 from x = 21 left to x = 14.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/** Ползунки: первая горизонтальная линия. */
internal object SlidersHorizontalIconLine : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(21f, 4f)
        path.horizontalLineTo(14f)
    }
}
