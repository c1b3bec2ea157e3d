/*
 * Traces a page outline counterclockwise from (14,2), with rounded corners at three of its
 * corners.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object FileTextPath1 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(14.0f, 2.0f)
            lineTo(6.0f, 2.0f)
            // Sweep is false to match the counterclockwise travel; true would bow the corner
            // inward.
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, false, -2.0f, 2.0f)
            verticalLineToRelative(16.0f)
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, false, 2.0f, 2.0f)
            horizontalLineToRelative(12.0f)
            arcToRelative(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, false, 2.0f, -2.0f)
            lineTo(20.0f, 8.0f)
            // Closing draws the diagonal from (20,8) back to (14,2), which forms the cut corner.
            close()
        }
    }
}
