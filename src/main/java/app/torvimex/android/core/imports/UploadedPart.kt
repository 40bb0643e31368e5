/*
 * Serializable pair of part number and etag; decoding needs both fields, since neither has a
 * default.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
data class UploadedPart(
    val partNumber: Int,
    val etag: String,
)
