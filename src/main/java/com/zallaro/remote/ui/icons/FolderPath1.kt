/*
 * Traces a closed folder outline clockwise. A tab along y 6.5 steps down to the body's top at y
 * 9.12, and the corners are rounded by about 1.75 units.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object FolderPath1 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(4.75f, 6.5f)
            horizontalLineTo(8.7f)
            curveTo(9.2f, 6.5f, 9.67f, 6.74f, 9.96f, 7.14f)
            // This diagonal from (9.96,7.14) to (10.95,8.48), between two short curves, forms the
            // slope of the tab.
            lineTo(10.95f, 8.48f)
            curveTo(11.24f, 8.88f, 11.71f, 9.12f, 12.2f, 9.12f)
            horizontalLineTo(19.25f)
            curveTo(20.22f, 9.12f, 21.0f, 9.9f, 21.0f, 10.87f)
            verticalLineTo(17.75f)
            curveTo(21.0f, 18.72f, 20.22f, 19.5f, 19.25f, 19.5f)
            horizontalLineTo(4.75f)
            curveTo(3.78f, 19.5f, 3.0f, 18.72f, 3.0f, 17.75f)
            verticalLineTo(8.25f)
            curveTo(3.0f, 7.28f, 3.78f, 6.5f, 4.75f, 6.5f)
            close()
        }
    }
}
