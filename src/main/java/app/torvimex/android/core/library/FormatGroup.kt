package app.torvimex.android.core.library

/** A file-format filter group; related formats group together. */
enum class FormatGroup(val label: String, val values: Set<String>) {
    Epub("EPUB", setOf("epub")),
    Txt("TXT", setOf("txt")),
    Word("Word", setOf("docx", "doc")),
    Pdf("PDF", setOf("pdf"));

    /**
     * Case-insensitive, so every entry in values must be lowercase.
     */
    fun matches(format: String): Boolean = format.lowercase() in values
}
