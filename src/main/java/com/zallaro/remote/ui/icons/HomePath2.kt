/*
 * Draws the walls and door as one open stroke: down the left wall, along the floor, around the
 * door and up the right wall.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object HomePath2 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(5.0f, 9.75f)
            verticalLineTo(19.0f)
            arcToRelative(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, false, 1.5f, 1.5f)
            horizontalLineTo(9.0f)
            // The door is the 6-unit gap from x 9 to x 15, rising to y 14.
            verticalLineTo(14.0f)
            horizontalLineTo(15.0f)
            verticalLineTo(20.5f)
            horizontalLineTo(17.5f)
            arcToRelative(1.5f, 1.5f, 0.0f, isMoreThanHalf = false, false, 1.5f, -1.5f)
            verticalLineTo(9.75f)
        }
    }
}
