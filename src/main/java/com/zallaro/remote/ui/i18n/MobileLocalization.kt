/*
 * Resolves UI strings in an app language that a composition local supplies, not only in the device
 * locale. The composable overloads read the Context and language from composition and pass them to
 * the plain overloads. mobileString finds the resource for a key, loads it in that language and
 * fills the {argN} placeholders. localizeUiText turns literal text into a key: it tries an exact
 * match first, then the first template that matches, and otherwise returns the text unchanged.
 */
package com.zallaro.remote.ui.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext
import com.zallaro.remote.data.settings.AppLanguage
import java.util.Locale

/**
 * Defaults to SYSTEM, so composables outside ProvideAppLanguage get the device locale.
 */
public val LocalAppLanguage: ProvidableCompositionLocal<AppLanguage> = staticCompositionLocalOf { AppLanguage.SYSTEM }

@Composable
public fun ProvideAppLanguage(
    language: AppLanguage,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalAppLanguage provides language, content = content)
}

@Composable
public fun mobileString(
    key: String,
    vararg formatArgs: Any,
): String {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    return mobileString(context, language, key, *formatArgs)
}

public fun mobileString(
    context: Context,
    language: AppLanguage,
    key: String,
    vararg formatArgs: Any,
): String {
    val localizedContext = context.localizedContext(language)
    // An unknown key throws IllegalArgumentException instead of returning an empty string.
    val resId = requireNotNull(mobileStringResources[key]) { "Unknown mobile localization key: $key" }
    var text = localizedContext.getString(resId)
    // Placeholders in the resource text are written as {arg0}, {arg1}, ...
    formatArgs.forEachIndexed { index, value ->
        text = text.replace("{arg$index}", value.toString())
    }
    return text
}

@Composable
public fun localizeUiText(source: String): String {
    val context = LocalContext.current
    val language = LocalAppLanguage.current
    return localizeUiText(context, language, source)
}

public fun localizeUiText(
    context: Context,
    language: AppLanguage,
    source: String,
): String {
    mobileSourceKeys[source]?.let { key -> return mobileString(context, language, key) }
    // Templates are tried in list order, and the first whose pattern matches the whole source
    // wins.
    for (template in mobileSourceTemplates) {
        val match = template.pattern.matchEntire(source) ?: continue
        var text = mobileString(context, language, template.key)
        // Capture group index+1 fills {arg index}, because group 0 is the whole match; with slots
        // 2, groups 1 and 2 fill {arg0} and {arg1}.
        repeat(template.slots) { index ->
            text = text.replace("{arg$index}", match.groupValues[index + 1])
        }
        return text
    }
    return source
}

private fun Context.localizedContext(language: AppLanguage): Context {
    // A null tag returns this context unchanged, so the device locale applies.
    val languageTag = language.languageTag ?: return this
    val locale = Locale.forLanguageTag(languageTag)
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(locale)
    configuration.setLayoutDirection(locale)
    return createConfigurationContext(configuration)
}
