/*
 * Builds the paperclip icon by passing its single path lambda to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal val PaperclipIcon: (ImageVector.Builder.() -> Unit) = {
    line(PaperclipPath)
}
