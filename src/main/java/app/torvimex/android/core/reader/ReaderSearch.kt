/*
 * Collects case-insensitive query matches from every unit of a book as hits of unit index plus a
 * start-to-end range.
 */
package app.torvimex.android.core.reader

import app.torvimex.android.core.library.BookContent

// Case-insensitive offsets of every (possibly overlapping) match of query in text.
fun searchOffsets(text: String, query: String): List<Int> {
    if (query.isEmpty()) return emptyList()
    val result = mutableListOf<Int>()
    var from = 0
    while (from <= text.length - query.length) {
        val at = text.indexOf(query, from, ignoreCase = true)
        if (at < 0) break
        result += at
        // Stepping one past the start keeps overlaps: "aa" in "aaa" yields 0 and 1.
        from = at + 1
    }
    return result
}

fun readerSearchHits(book: BookContent, query: String): List<ReaderSearchHit> {
    return book.units.withIndex().flatMap { (index, unit) ->
        searchOffsets(unit.text, query).map { ReaderSearchHit(index, it, it + query.length) }
    }
}
