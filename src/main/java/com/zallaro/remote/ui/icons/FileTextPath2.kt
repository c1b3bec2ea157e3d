/*
 * Draws the folded flap as an open L from (14,2) to (14,8) to (20,8), meeting both ends of the
 * page's diagonal.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

object FileTextPath2 : (PathBuilder) -> Unit {
    override fun invoke(builder: PathBuilder) {
        builder.apply {
            moveTo(14.0f, 2.0f)
            verticalLineToRelative(6.0f)
            horizontalLineToRelative(6.0f)
        }
    }
}
