/*
 * Serializable wrapper of per-operation results; a missing list decodes as empty.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class MutationResponse(
    val results: List<MutationResult> = emptyList(),
)
