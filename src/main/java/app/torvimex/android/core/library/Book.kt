/*
 * Holds a library book's metadata for kotlinx.serialization; every field but id has a default, so
 * decoding tolerates absent keys.
 */
package app.torvimex.android.core.library

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Метаданные книги в библиотеке. */
@Serializable
data class Book(
    val id: String,
    val source: String = "user",
    val title: String = "",
    val author: String = "",
    val format: String = "epub",
    val renderMode: String? = null,
    val tone: String? = null,
    val fileName: String? = null,
    val fileSize: Long? = null,
    // importedAt хранится как сырой JsonElement.
    val importedAt: JsonElement? = null,
    val isScanned: Boolean? = null,
    val modelId: String? = null,
    val detectedLang: String? = null,
) {
    /**
     * Either field set to "pdf" is enough, e.g. format "epub" with renderMode "pdf" still counts;
     * being getter-only, it is never serialized.
     */
    val isPdf: Boolean get() = renderMode == "pdf" || format == "pdf"
}
