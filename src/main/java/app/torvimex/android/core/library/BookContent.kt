package app.torvimex.android.core.library

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Book together with its chapters, units and optional page texts.
 *
 * `readerCover` is not serialized and is always null after decoding.
 */
@Serializable
data class BookContent(
    val book: Book,
    val chapters: List<Chapter> = emptyList(),
    val units: List<Unit> = emptyList(),
    val pages: List<BookPageText>? = null,
    @Transient val readerCover: String? = null,
)
