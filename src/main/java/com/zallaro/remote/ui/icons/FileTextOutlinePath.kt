/*
 * Draws the same page outline as FileOutlinePath: x 4 to 20 and y 2 to 22, with every corner
 * rounded except the top right.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object FileTextOutlinePath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(15.0f, 2.0f)
        path.horizontalLineTo(6.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, -2.0f, 2.0f)
        path.verticalLineToRelative(16.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, 2.0f, 2.0f)
        path.horizontalLineToRelative(12.0f)
        path.arcToRelative(2.0f, 2.0f, 0.0f, false, false, 2.0f, -2.0f)
        path.verticalLineTo(7.0f)
        // Closing adds the diagonal from (20, 7) back to the start at (15, 2), which cuts that
        // corner.
        path.close()
    }
}
