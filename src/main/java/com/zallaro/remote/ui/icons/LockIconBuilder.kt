/*
 * Feeds two paths, LockPath1 then LockPath2, through line into the given ImageVector builder, in
 * that order.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

internal object LockIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        line(builder, LockPath1)
        line(builder, LockPath2)
    }
}
