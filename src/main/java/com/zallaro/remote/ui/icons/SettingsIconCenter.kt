/*
 * Traces a closed circle of radius 3 centred at (12, 12), using two half arcs in the positive
 * direction between (15, 12) and (9, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object SettingsIconCenter : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(15.0f, 12.0f)
        path.arcTo(3.0f, 3.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, 9.0f, 12.0f)
        path.arcTo(3.0f, 3.0f, 0f, isMoreThanHalf = true, isPositiveArc = true, 15.0f, 12.0f)
        path.close()
    }
}
