/*
 * Traces the lock body as a closed rectangle from (3,11) to (21,22), clockwise with 2-unit rounded
 * corners.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object LockPath1 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(5.0f, 11.0f)
            horizontalLineTo(19.0f)
            // These arcs use absolute endpoints, unlike the relative arcs in the other icons;
            // sweep true matches the clockwise travel.
            arcTo(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 21.0f, 13.0f)
            verticalLineTo(20.0f)
            arcTo(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 19.0f, 22.0f)
            horizontalLineTo(5.0f)
            arcTo(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 3.0f, 20.0f)
            verticalLineTo(13.0f)
            arcTo(2.0f, 2.0f, 0.0f, isMoreThanHalf = false, true, 5.0f, 11.0f)
            close()
        }
    }
}
