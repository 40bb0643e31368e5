package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/**
 * Serializable request for a discuss question about a book, anchored at [anchor].
 */
@Serializable
data class DiscussRequest(
    val bookId: String,
    val source: String = "user",
    val anchor: DiscussAnchor,
    val question: String,
    val responseLanguage: String? = null,
    val sessionId: String? = null,
    val history: List<DiscussHistoryTurn>? = null,
    val loadedChapterText: String? = null,
    val supportsToolRoundtrip: Boolean? = true,
    val supportsMultiQuery: Boolean? = true,
    val bookTitle: String? = null,
    val extend: Boolean? = null,
    val web: Boolean? = null,
)
