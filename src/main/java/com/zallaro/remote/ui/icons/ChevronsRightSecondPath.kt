/*
 * Uses the same relative moves as ChevronsRightFirstPath but starts at x 13, so its tip lands at
 * (18, 12).
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.PathBuilder

internal object ChevronsRightSecondPath : (PathBuilder) -> Unit {
    override fun invoke(path: PathBuilder) {
        path.moveTo(13.0f, 17.0f)
        path.lineToRelative(5.0f, -5.0f)
        path.lineToRelative(-5.0f, -5.0f)
    }
}
