/*
 * Adds one closed path that traces a square from 5 to 19 on both axes, with its corners rounded at
 * radius 1.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object SquareLucide : (ImageVector.Builder) -> Unit {
    override fun invoke(lucide: ImageVector.Builder) {
        lucide.line {
            moveTo(6f, 5f)
            horizontalLineTo(18f)
            // Each arc moves one unit on both axes, so every straight edge stops one unit short of
            // the corner.
            arcToRelative(1f, 1f, 0f, false, true, 1f, 1f)
            verticalLineTo(18f)
            arcToRelative(1f, 1f, 0f, false, true, -1f, 1f)
            horizontalLineTo(6f)
            arcToRelative(1f, 1f, 0f, false, true, -1f, -1f)
            verticalLineTo(6f)
            arcToRelative(1f, 1f, 0f, false, true, 1f, -1f)
            close()
        }
    }
}
