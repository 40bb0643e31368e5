/*
 * Holds a serializable cursor with entities and files; only cursor is required when decoding.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class SyncSnapshot(
    val cursor: String,
    val hasMore: Boolean? = null,
    val entities: List<SyncEntity> = emptyList(),
    val files: List<SyncFile> = emptyList(),
)
