/*
 * Feeds the send glyph to an ImageVector builder: plane outline first, then fold line, each passed
 * to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Отправить: самолётик + линия. */
internal object SendIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.line(SendIconArrow)
        builder.line(SendIconLine)
    }
}
