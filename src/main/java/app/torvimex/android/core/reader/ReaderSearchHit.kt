/*
 * Locates one search match by unit index and character offsets.
 */
package app.torvimex.android.core.reader

data class ReaderSearchHit(val unitIndex: Int, val start: Int, val end: Int)
