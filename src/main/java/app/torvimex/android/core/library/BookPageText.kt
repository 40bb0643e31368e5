package app.torvimex.android.core.library

import kotlinx.serialization.Serializable

/** Text of a single page of a book. */
@Serializable
data class BookPageText(
    val page: Int,
    val text: String,
)
