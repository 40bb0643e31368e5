/*
 * Serializable upload status; when decoding, a missing status becomes an empty string and missing
 * parts become null.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
data class UploadStatus(
    val status: String = "",
    val uploadedParts: List<UploadedPart>? = null,
)
