/*
 * Serializable upload descriptor pairing an upload id with its part size and part count as
 * integers.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
data class CreateUpload(
    val id: String,
    val partSize: Int,
    val partCount: Int,
)
