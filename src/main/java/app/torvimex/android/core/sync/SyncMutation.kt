/*
 * Holds one serializable change to a record, with a fresh uppercase UUID operation id and a base
 * revision that can be reassigned.
 */
package app.torvimex.android.core.sync

import java.util.Locale
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SyncMutation(
    val operationId: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
    val kind: String,
    val id: String,
    val bookId: String? = null,
    var baseRevision: Int,
    val action: String,
    val payload: JsonElement? = null,
) {
    /**
     * Leaves out operationId, so separate mutations of one record share a key, for example kind
     * "note" and id "7" give "note:7".
     */
    val key: String get() = "$kind:$id"
}
