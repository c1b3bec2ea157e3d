/*
 * Draws an open rounded frame and a closed pen outline. The frame starts on the top edge at x 12
 * and ends on the right edge at y 12, which leaves the top-right corner open for the pen.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object SquarePenLucide : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.line {
            moveTo(12f, 3f)
            horizontalLineTo(5f)
            arcToRelative(2f, 2f, 0f, false, false, -2f, 2f)
            verticalLineTo(19f)
            arcToRelative(2f, 2f, 0f, false, false, 2f, 2f)
            horizontalLineTo(19f)
            arcToRelative(2f, 2f, 0f, false, false, 2f, -2f)
            verticalLineTo(12f)
        }
        builder.line {
            moveTo(18.375f, 2.625f)
            // This radius-1 arc moves by +3,+3 and rounds the pen's upper end. The relative steps
            // then reach (8,16) and (9,12), and close() returns to the start.
            arcToRelative(1f, 1f, 0f, false, true, 3f, 3f)
            lineTo(12f, 15f)
            lineToRelative(-4f, 1f)
            lineToRelative(1f, -4f)
            close()
        }
    }
}
