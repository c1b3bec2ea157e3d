/*
 * Draws the same open fold mark as FileFoldPath, from (14, 2) down to (14, 8), then right to (20,
 * 8).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object FileTextFoldPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(14.0f, 2.0f)
        path.verticalLineToRelative(6.0f)
        path.horizontalLineToRelative(6.0f)
    }
}
