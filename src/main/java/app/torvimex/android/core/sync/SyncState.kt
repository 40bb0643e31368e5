/*
 * Keeps a serializable local sync snapshot: known entities keyed "kind:id" and a queue of pending
 * mutations. enqueue drops redundant or blocked mutations before appending one, and acknowledge
 * removes a confirmed mutation and stores the returned entity unless it is older.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class SyncState(
    val schemaVersion: Int = 1,
    var cursor: String? = null,
    val entities: MutableMap<String, SyncEntity> = linkedMapOf(),
    val files: MutableMap<String, SyncFile> = linkedMapOf(),
    val pending: MutableList<SyncMutation> = mutableListOf(),
    val installedFiles: MutableMap<String, MutableMap<String, String>> = linkedMapOf(),
    val conflicts: MutableMap<String, SyncEntity> = linkedMapOf(),
) {
    fun enqueue(kind: String, id: String, bookId: String?, action: String, payload: JsonElement?) {
        val key = "$kind:$id"
        // Only the newest queued mutation for this key is compared.
        val existing = pending.lastOrNull { it.key == key }
        if (existing != null) {
            if (existing.action == action && existing.payload == payload) return
            // An upsert queued after a delete or purge is dropped.
            if (action == "upsert" && existing.action in setOf("delete", "purge")) return
        }
        val latest = entities[key]
        // A deleted entity may only be upserted again when it belongs to a book that still exists
        if (action == "upsert" && latest?.deletedAt != null) {
            // For example, a bookmark with bookId "b1" is revived only if "book:b1" is known and
            // has no deletedAt.
            val reviveChild = kind in setOf("progress", "bookmark", "thread", "message") &&
                bookId != null && entities["book:$bookId"]?.deletedAt == null && entities["book:$bookId"] != null
            if (!reviveChild) return
        }
        // Nothing queued and the stored payload is unchanged: no mutation needed
        if (action == "upsert" && pending.none { it.key == key } && latest?.payload == payload) return
        // Unknown entities get base revision 0.
        pending += SyncMutation(kind = kind, id = id, bookId = bookId, baseRevision = latest?.revision ?: 0, action = action, payload = payload)
    }

    fun acknowledge(operationId: String, entity: SyncEntity?) {
        pending.removeAll { it.operationId == operationId }
        // Equal revisions also overwrite the stored entity.
        if (entity != null && entity.revision >= (entities[entity.key]?.revision ?: 0)) entities[entity.key] = entity
    }
}
