/*
 * Traces the gear outline as one closed path. It goes left from the top edge at (12.22, 2), down
 * the left side, across the bottom edge at y = 22 and up the right side. Radius-2 arcs round every
 * tooth corner, and short straight steps join them. Almost every step is relative, so changing one
 * step shifts every later point.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SettingsIconGear : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        // Top edge of the top tooth is 0.44 wide, running from x = 12.22 to x = 11.78.
        path.moveTo(12.22f, 2.0f)
        path.horizontalLineToRelative(-0.44f)
        // This arc carries the path from (11.78, 2) to (9.78, 4); the other arcs work the same
        // way, turning from tooth edges into the gaps between teeth.
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -2.0f, 2.0f)
        path.verticalLineToRelative(0.18f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -1.0f, 1.73f)
        path.lineToRelative(-0.43f, 0.25f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -2.0f, 0.0f)
        path.lineToRelative(-0.15f, -0.08f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -2.73f, 0.73f)
        path.lineToRelative(-0.22f, 0.38f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 0.73f, 2.73f)
        path.lineToRelative(0.15f, 0.1f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, 1.72f)
        // Flat valley on the left side: x stays at 5.13 while y goes from 11.74 to 12.25.
        path.verticalLineToRelative(0.51f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -1.0f, 1.74f)
        path.lineToRelative(-0.15f, 0.09f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -0.73f, 2.73f)
        path.lineToRelative(0.22f, 0.38f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.73f, 0.73f)
        path.lineToRelative(0.15f, -0.08f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 2.0f, 0.0f)
        path.lineToRelative(0.43f, 0.25f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, 1.73f)
        // Absolute target: it moves the end from y = 19.82 to y = 20, so the next radius-2 arc
        // puts the bottom edge exactly at y = 22.
        path.verticalLineTo(20.0f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.0f, 2.0f)
        // Bottom edge runs from (11.78, 22) to (12.22, 22), the same 0.44 width as the top edge.
        path.horizontalLineToRelative(0.44f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.0f, -2.0f)
        path.verticalLineToRelative(-0.18f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, -1.73f)
        path.lineToRelative(0.43f, -0.25f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 2.0f, 0.0f)
        path.lineToRelative(0.15f, 0.08f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 2.73f, -0.73f)
        path.lineToRelative(0.22f, -0.39f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -0.73f, -2.73f)
        path.lineToRelative(-0.15f, -0.08f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -1.0f, -1.74f)
        // Matching valley on the right side, running from (18.87, 12.25) up to (18.87, 11.75).
        path.verticalLineToRelative(-0.5f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, -1.74f)
        path.lineToRelative(0.15f, -0.09f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, 0.73f, -2.73f)
        path.lineToRelative(-0.22f, -0.38f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -2.73f, -0.73f)
        path.lineToRelative(-0.15f, 0.08f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -2.0f, 0.0f)
        path.lineToRelative(-0.43f, -0.25f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, -1.0f, -1.73f)
        // Absolute again: it moves the end from y = 4.18 to y = 4, so the last arc from (14.22, 4)
        // ends exactly on the start point (12.22, 2).
        path.verticalLineTo(4.0f)
        path.arcToRelative(2.0f, 2.0f, 0f, isMoreThanHalf = false, isPositiveArc = false, -2.0f, -2.0f)
        // The close adds no visible segment, because the last arc already ends on the start point.
        path.close()
    }
}
