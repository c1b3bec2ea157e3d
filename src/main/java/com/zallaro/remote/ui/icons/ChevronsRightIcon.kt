/*
 * Passes the two chevron paths to line in turn; the first sits 7 units left of the second.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

object ChevronsRightIcon : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, ChevronsRightFirstPath)
        line(builder, ChevronsRightSecondPath)
    }
}
