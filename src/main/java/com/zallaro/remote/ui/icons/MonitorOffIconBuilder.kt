/*
 * Builds the same monitor shape from four paths, with the last one adding a diagonal slash across
 * it.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object MonitorOffIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, MonitorOffPath1)
        line(builder, MonitorOffPath2)
        line(builder, MonitorOffPath3)
        line(builder, MonitorOffPath4)
    }
}
