/*
 * Theme choices stored by enum name, with null or unknown names read back as SYSTEM.
 */
package com.zallaro.remote.data.settings

enum class ThemeMode {
    SYSTEM,
    LIGHT,
    DARK;

    companion object {
        fun fromStorage(value: String?): ThemeMode {
            return entries.firstOrNull { mode -> mode.name == value } ?: SYSTEM
        }
    }
}
