/*
 * Serializable record pairing one tool query with its result text and hit count.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class DiscussToolQueryResult(val query: String, val result: String, val hits: Int)
