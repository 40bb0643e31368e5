/*
 * Serializable tool call request whose query and queries fields may be omitted and default to
 * null.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class DiscussToolRequest(
    val callId: String,
    val name: String,
    val query: String? = null,
    val queries: List<String>? = null
)
