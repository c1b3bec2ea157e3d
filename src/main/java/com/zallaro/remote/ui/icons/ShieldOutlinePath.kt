/*
 * Traces the shield body from the right side at (20, 13) down to the bottom tip near (12, 22), up
 * the left side to (4, 6), and over the top peak between (11.24, 2.28) and (12.76, 2.28) to (20,
 * 6). Small arcs of radius 1 to 1.17 round the tip, the two shoulders and the peak.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

/** Единый контур «щита» (тело), общий для [ShieldIconBuilder], [ShieldCheckIconBuilder] и [ShieldAlertIconBuilder]. */
internal object ShieldOutlinePath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(20.0f, 13.0f)
        path.curveToRelative(0f, 5f, -3.5f, 7.5f, -7.66f, 8.95f)
        path.arcToRelative(1f, 1f, 0f, isMoreThanHalf = false, isPositiveArc = true, -0.67f, -0.01f)
        path.curveTo(7.5f, 20.5f, 4.0f, 18.0f, 4.0f, 13.0f)
        path.verticalLineTo(6.0f)
        path.arcToRelative(1.0f, 1.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, -1.0f)
        path.curveToRelative(2.0f, 0f, 4.5f, -1.2f, 6.24f, -2.72f)
        path.arcToRelative(1.17f, 1.17f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.52f, 0f)
        path.curveTo(14.51f, 3.81f, 17.0f, 5.0f, 19.0f, 5.0f)
        path.arcToRelative(1.0f, 1.0f, 0f, isMoreThanHalf = false, isPositiveArc = true, 1.0f, 1.0f)
        // Close draws the straight right edge from (20, 6) back down to (20, 13).
        path.close()
    }
}
