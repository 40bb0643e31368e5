package app.torvimex.android.core.library

import kotlinx.serialization.Serializable

/** A book's chapter — a position in its TOC. */
@Serializable
data class Chapter(
    val id: String,
    val bookId: String = "",
    val vol: String? = null,
    val title: String,
    val order: Int,
    /** The book page this chapter starts on. */
    val pageStart: Int? = null,
)
