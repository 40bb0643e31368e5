/*
 * Maps a locale tag or user override to a catalog code: choose keeps only a listed override,
 * otherwise resolveTag splits Chinese by script or region and sends unlisted languages to English.
 */
package app.torvimex.android.core

/** Supported catalog languages and the system-locale fallback rules. */
object AppLanguage {
    val codes = listOf("zh", "zh-Hant", "en", "ja", "ko", "es", "fr", "de")

    val nativeNames = mapOf(
        "zh" to "简体中文",
        "zh-Hant" to "繁體中文",
        "en" to "English",
        "ja" to "日本語",
        "ko" to "한국어",
        "es" to "Español",
        "fr" to "Français",
        "de" to "Deutsch",
    )

    fun resolveTag(languageTag: String): String {
        val tag = languageTag.replace('_', '-').lowercase()
        return if (tag.startsWith("zh")) {
            // For example, zh_TW becomes zh-tw and yields zh-Hant, while zh-CN yields zh.
            if (tag.contains("hant") || tag.contains("-tw") || tag.contains("-hk") || tag.contains("-mo")) "zh-Hant" else "zh"
        } else {
            val lang = tag.substringBefore('-')
            // For example, pt-BR reduces to pt, which is unlisted, so en.
            if (lang in codes) lang else "en"
        }
    }

    fun choose(override: String?, languageTag: String): String =
        if (override.isNullOrBlank() || override !in codes) resolveTag(languageTag) else override
}
