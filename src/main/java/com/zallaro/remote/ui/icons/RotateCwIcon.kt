/*
 * Builds the clockwise-rotate icon from the arc path and the arrowhead path.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal val RotateCwIcon: (ImageVector.Builder.() -> Unit) = {
    line(RotateCwPath1)
    line(RotateCwPath2)
}
