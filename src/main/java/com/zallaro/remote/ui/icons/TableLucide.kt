/*
 * Draws a table icon: a rounded square from 3 to 21, two horizontal dividers at y 9 and 15, and
 * one vertical divider at x 9.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object TableLucide : (ImageVector.Builder) -> Unit {
    override fun invoke(lucide: ImageVector.Builder) {
        lucide.line {
            moveTo(4f, 3f)
            // Relative runs of 16, plus two one-unit arcs, span x 3 to 21. This matches the
            // absolute edges that the path draws on its way back.
            horizontalLineToRelative(16f)
            arcToRelative(1f, 1f, 0f, false, true, 1f, 1f)
            verticalLineToRelative(16f)
            arcToRelative(1f, 1f, 0f, false, true, -1f, 1f)
            horizontalLineTo(4f)
            arcToRelative(1f, 1f, 0f, false, true, -1f, -1f)
            verticalLineTo(4f)
            arcToRelative(1f, 1f, 0f, false, true, 1f, -1f)
            close()
        }
        lucide.line {
            moveTo(3f, 9f)
            horizontalLineToRelative(18f)
        }
        lucide.line {
            moveTo(3f, 15f)
            horizontalLineToRelative(18f)
        }
        lucide.line {
            moveTo(9f, 3f)
            verticalLineToRelative(18f)
        }
    }
}
