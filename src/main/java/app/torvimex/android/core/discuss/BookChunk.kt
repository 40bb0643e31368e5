/*
 * A serializable text chunk tied to a page number, with optional chapter and unit ids.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class BookChunk(
    val uid: String,
    val page: Int,
    val text: String,
    val chapterId: String? = null,
    val unitUid: String? = null,
)
