/*
 * Serializable description of what a discussion refers to; every field has a default, so decoding
 * tolerates missing keys.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class DiscussAnchor(
    val pageUids: List<String> = emptyList(),
    val pdfPage: Int? = null,
    val pdfPages: List<Int>? = null,
    val selection: DiscussSelection? = null,
    val attachedPages: Boolean? = null,
)
