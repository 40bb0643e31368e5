/*
 * Serializable outcome of one mutation, keyed by operation id; entity and code optional.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable

@Serializable
data class MutationResult(
    val operationId: String,
    val status: String,
    val entity: SyncEntity? = null,
    val code: String? = null,
)
