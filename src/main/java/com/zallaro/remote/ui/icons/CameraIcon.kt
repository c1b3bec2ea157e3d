/*
 * Adds the CameraBodyPath outline through line, then calls circlePath with 12, 13 and 3.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object CameraIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, CameraBodyPath)
        circlePath(builder, 12.0f, 13.0f, 3.0f)
    }
}
