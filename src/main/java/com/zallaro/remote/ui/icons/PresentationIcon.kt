/*
 * Builds the presentation icon from four paths: top rule, board, stand, base.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal val PresentationIcon: (ImageVector.Builder.() -> Unit) = {
    line(PresentationPath1)
    line(PresentationPath2)
    line(PresentationPath3)
    line(PresentationPath4)
}
