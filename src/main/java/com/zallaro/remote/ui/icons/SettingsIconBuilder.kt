/*
 * Feeds the settings glyph to an ImageVector builder: gear outline first, then the centre circle,
 * each passed to line.
 */
package com.zallaro.remote.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

/** Настройки: шестерёнка (контур) + центральный круг. */
internal object SettingsIconBuilder : (ImageVector.Builder) -> Unit {
    override fun invoke(builder: ImageVector.Builder) {
        builder.line(SettingsIconGear)
        builder.line(SettingsIconCenter)
    }
}
