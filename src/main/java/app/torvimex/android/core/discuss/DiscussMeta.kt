/*
 * Serializable metadata record; every property has a default, so keys missing from the input
 * decode to those defaults instead of failing.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class DiscussMeta(
    val sourceTag: String = "",
    val expandable: String? = null,
    val turnId: String? = null,
    val webSources: List<WebSource>? = null,
    val hitCount: Int? = null,
    val resolvedScope: String? = null,
    val webSearchAttempted: Boolean? = null,
)
