package app.torvimex.android.core.library

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/** One reading unit of a book chapter. */
@Serializable
data class Unit(
    val uid: String,
    val bookId: String = "",
    val chapterId: String,
    val order: Int,
    val kind: String,
    val text: String,
    /** Image shown alongside the unit; kept in memory only and never serialized. */
    @Transient val readerImage: String? = null,
) {
    /**
     * Exact, case-sensitive match, so a kind of "Head" or " head" is not a head.
     */
    val isHead: Boolean get() = kind == "head"
}
