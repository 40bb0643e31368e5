package app.torvimex.android.core.discuss

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * In-memory turn used by the UI. The id defaults to an upper-cased random UUID,
 * createdAt defaults to `Instant.now()`.
 */
@Serializable
data class UiTurn(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val role: String,
    val content: String,
    val isThinking: Boolean = false,
    val meta: DiscussMeta? = null,
    val createdAt: String = Instant.now().toString(),
    val rating: String? = null,
    /** True when this turn was generated under web search. */
    val webSearch: Boolean? = null,
    val scope: String? = null,
    val anchor: DiscussAnchor? = null,
    val quote: UiQuote? = null,
    val source: String? = null,
)
