/*
 * Draws one horizontal stroke from (8, 13) to (16, 13), centred across the page's x range.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object FileTextLinePath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(8.0f, 13.0f)
        path.horizontalLineToRelative(8.0f)
    }
}
