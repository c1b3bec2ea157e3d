/*
 * Builds a monitor icon by passing line the rounded screen outline, then the vertical neck, then
 * the foot segment.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object MonitorIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, MonitorPath1)
        line(builder, MonitorPath2)
        line(builder, MonitorPath3)
    }
}
