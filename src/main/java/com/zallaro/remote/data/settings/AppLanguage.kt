/*
 * Lists the languages a user can pick, each pairing the string written to settings with a locale
 * tag and a name written in that language's own script. SYSTEM carries no tag and stands for
 * following the device language. fromStorage turns a stored string back into an entry.
 */
package com.zallaro.remote.data.settings

enum class AppLanguage(
    val storageValue: String,
    val languageTag: String?,
    val displayName: String,
) {
    /**
     * Its storage value is the literal "SYSTEM", unlike every other entry, whose storage value
     * equals its tag.
     */
    SYSTEM(
        storageValue = "SYSTEM",
        languageTag = null,
        displayName = "",
    ),
    ENGLISH(
        storageValue = "en",
        languageTag = "en",
        displayName = "English",
    ),
    JAPANESE(
        storageValue = "ja",
        languageTag = "ja",
        displayName = "日本語",
    ),
    KHMER(
        storageValue = "km",
        languageTag = "km",
        displayName = "ខ្មែរ",
    ),
    LAO(
        storageValue = "lo",
        languageTag = "lo",
        displayName = "ລາວ",
    ),
    /**
     * Both Chinese entries use script subtags, Hans and Hant, so they differ by script rather than
     * by region.
     */
    SIMPLIFIED_CHINESE(
        storageValue = "zh-Hans",
        languageTag = "zh-Hans",
        displayName = "简体中文",
    ),
    TRADITIONAL_CHINESE(
        storageValue = "zh-Hant",
        languageTag = "zh-Hant",
        displayName = "繁體中文",
    ),
    INDONESIAN(
        storageValue = "id",
        languageTag = "id",
        displayName = "Bahasa Indonesia",
    ),
    MALAY(
        storageValue = "ms",
        languageTag = "ms",
        displayName = "Bahasa Melayu",
    ),
    MYANMAR(
        storageValue = "my",
        languageTag = "my",
        displayName = "မြန်မာ",
    ),
    THAI(
        storageValue = "th",
        languageTag = "th",
        displayName = "ไทย",
    ),
    VIETNAMESE(
        storageValue = "vi",
        languageTag = "vi",
        displayName = "Tiếng Việt",
    ),
    FILIPINO(
        storageValue = "fil",
        languageTag = "fil",
        displayName = "Filipino",
    );

    companion object {
        /**
         * Matching is exact and case-sensitive on storageValue: "zh-Hans" gives
         * SIMPLIFIED_CHINESE, while null, "zh" or "EN" all fall back to SYSTEM.
         */
        fun fromStorage(value: String?): AppLanguage {
            return entries.firstOrNull { language ->
                language.storageValue == value
            } ?: SYSTEM
        }
    }
}
