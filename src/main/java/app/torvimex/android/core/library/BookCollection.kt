/*
 * Serializable named collection of book ids with creation and optional update timestamps.
 */
package app.torvimex.android.core.library

import kotlinx.serialization.Serializable

/**
 * Defaults let decoded input omit bookIds (empty) and updatedAt (null).
 */
@Serializable
data class BookCollection(
    val id: String,
    val name: String,
    val bookIds: List<String> = emptyList(),
    val createdAt: String,
    val updatedAt: String? = null
)
