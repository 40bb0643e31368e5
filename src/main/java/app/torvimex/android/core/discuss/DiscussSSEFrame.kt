package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/** A single SSE data frame, decoded as a sparse superset of all known event shapes. */
@Serializable
internal data class DiscussSSEFrame(
    val token: String? = null,
    val error: String? = null,
    val meta: DiscussMeta? = null,
    val toolRequest: DiscussToolRequest? = null,
    val progress: DiscussProgress? = null,
)
