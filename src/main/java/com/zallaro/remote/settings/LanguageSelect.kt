/*
 * Ties one AppLanguage to a select callback, so a no-argument click calls onSelect with that
 * language.
 */
package com.zallaro.remote.settings

import com.zallaro.remote.data.settings.AppLanguage

private class LanguageSelect(
    private val onSelect: (AppLanguage) -> Unit,
    private val language: AppLanguage,
) : () -> Unit {
    override fun invoke() {
        onSelect(language)
    }
}
