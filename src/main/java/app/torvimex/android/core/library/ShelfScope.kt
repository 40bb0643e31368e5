package app.torvimex.android.core.library

/** What the library shelf is currently filtered to. */
sealed interface ShelfScope {
    /** Whole collection (every book). */
    data object All : ShelfScope
    /** Only books of this format group. */
    data class Format(val group: FormatGroup) : ShelfScope
    /** Only books in the collection with this id. */
    data class Collection(val id: String) : ShelfScope
    /** Only books available on this device. */
    data object Downloaded : ShelfScope
    /** Only books not yet on this device. */
    data object NotDownloaded : ShelfScope
}
