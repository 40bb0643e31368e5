package app.torvimex.android.core

import java.util.Locale
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * In-app localization table: each key maps to a row of per-language strings.
 * Unknown keys fall back to themselves; a missing language falls back to "en",
 * then to the key. When the first argument is 1, a "<language>_one" entry in
 * the row gives the singular form. Format directives (%@/%d/%lld/%ld/%f/%.1f,
 * optionally positional) are filled from the arguments.
 */
object L10n {
    private var table: Map<String, Map<String, String>> = emptyMap()

    @Volatile
    var language: String = "en"

    fun install(json: String) {
        // Unparseable or wrongly shaped JSON leaves an empty table, so every lookup returns its
        // key.
        table = runCatching {
            val obj = appJson.parseToJsonElement(json) as JsonObject
            obj.mapValues { (_, row) -> (row as JsonObject).mapValues { it.value.jsonPrimitive.content } }
        }.getOrDefault(emptyMap())
    }

    fun select(override: String?, languageTag: String) {
        language = AppLanguage.choose(override, languageTag)
    }

    fun isChinese() = language.startsWith("zh")

    /**
     * Any Chinese variant is sent as "zh".
     */
    fun apiLanguage() = if (isChinese()) "zh" else "en"

    fun get(key: String, vararg args: Any): String {
        val row = table[key] ?: return format(key, args)
        val count = (args.firstOrNull() as? Number)?.toLong()
        val value = if (count == 1L && row.containsKey("${language}_one")) {
            row.getValue("${language}_one")
        } else {
            row[language] ?: row["en"] ?: key
        }
        return format(value, args)
    }

    private val placeholder = Regex("%(?:(\\d+)\\$)?(lld|ld|d|@|f|\\.\\df|s)")

    private fun format(template: String, args: Array<out Any>): String {
        // Without arguments, placeholders stay literal; only "%%" collapses.
        if (args.isEmpty()) return template.replace("%%", "%")
        var next = 0
        // Positions are 1-based; unnumbered directives take the arguments in turn, and a missing
        // one gives an empty string or 0.0.
        return placeholder.replace(template) { m ->
            val index = m.groupValues[1].toIntOrNull()?.minus(1) ?: next++
            val arg = args.getOrNull(index)
            // Locale.US keeps the point as decimal separator; plain %f prints six decimals, so 2.5
            // gives "2.500000".
            when (m.groupValues[2]) {
                "f" -> String.format(Locale.US, "%f", (arg as? Number)?.toDouble() ?: 0.0)
                else -> if (m.groupValues[2].startsWith(".")) {
                    String.format(Locale.US, "%" + m.groupValues[2], (arg as? Number)?.toDouble() ?: 0.0)
                } else arg?.toString() ?: ""
            }
        }.replace("%%", "%")
    }
}

/** Short form of [L10n.get]: the same lookup, singular row and formatting. */
fun L(key: String, vararg args: Any): String = L10n.get(key, *args)
