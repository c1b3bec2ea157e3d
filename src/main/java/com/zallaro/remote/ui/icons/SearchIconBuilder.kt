/*
 * Feeds the search glyph to an ImageVector builder: circle path first, then handle path, each
 * passed to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Магнифер: круг + рукоятка. */
internal object SearchIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.line(SearchIconCircle)
        builder.line(SearchIconHandle)
    }
}
