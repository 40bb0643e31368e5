/*
 * Serializable synced record with revision, optional book link, JSON payload defaulting to an
 * empty object, and deletion timestamps.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncEntity(
    val kind: String,
    val id: String,
    val bookId: String? = null,
    val revision: Int,
    val payload: JsonElement = JsonObject(emptyMap()),
    val deletedAt: String? = null,
    val purgeAfter: String? = null,
) {
    /**
     * Kind "note" with id "7" gives "note:7"; it has no backing field, so it is not serialized.
     */
    val key: String get() = "$kind:$id"
}
