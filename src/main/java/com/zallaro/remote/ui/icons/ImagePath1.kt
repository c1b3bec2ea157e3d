/*
 * Traces a closed 18-unit square frame from (3,3) to (21,21) clockwise, with a 2-unit arc at each
 * corner.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object ImagePath1 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(5.0f, 3.0f)
            horizontalLineToRelative(14.0f)
            // Sweep is true because the frame turns clockwise. Each relative arc moves 2 units on
            // both axes, so the straight sides are 14 units long.
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 2.0f, 2.0f)
            verticalLineToRelative(14.0f)
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, -2.0f, 2.0f)
            horizontalLineTo(5.0f)
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, -2.0f, -2.0f)
            verticalLineTo(5.0f)
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 2.0f, -2.0f)
            close()
        }
    }
}
