/*
 * Pairs a whole-text pattern with a string key and a count of capture groups.
 */
package com.zallaro.remote.ui.i18n

public data class MobileSourceTemplate(
    val pattern: Regex,
    val key: String,
    val slots: Int,
)
