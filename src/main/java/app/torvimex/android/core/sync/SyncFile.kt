/*
 * Serializable description of one file of a book, with its hash, size and status.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding JSON.
 */
@Serializable
data class SyncFile(
    val id: String,
    val bookId: String,
    val component: String,
    val sha256: String,
    val byteSize: Long,
    val fileName: String = "",
    val contentType: String = "",
    val revision: Int = 0,
    val status: String,
    val vectorInfo: VectorInfo? = null,
    val createdAt: String = "",
)
