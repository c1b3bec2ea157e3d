/*
 * Builds the plus icon from its horizontal and vertical bar paths.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal val PlusIcon: (ImageVector.Builder.() -> Unit) = {
    line(PlusHorizontalPath)
    line(PlusVerticalPath)
}
