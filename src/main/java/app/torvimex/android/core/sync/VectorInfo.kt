/*
 * Holds a model id, vector dimension, chunker version and chunk count.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails when any field is missing.
 */
@Serializable
data class VectorInfo(
    val modelId: String,
    val dim: Int,
    val chunkerVersion: Int,
    val chunkCount: Int,
)
