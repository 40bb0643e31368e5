package app.torvimex.android.core.discuss

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded JSON take these defaults, so updatedAt becomes decode time.
 */
@Serializable
data class DiscussThread(
    val id: String,
    val title: String = "",
    val turns: List<UiTurn> = emptyList(),
    val updatedAt: String = Instant.now().toString(),
    val startAnchorPage: Int? = null,
    val unread: Boolean = false,
    val source: String? = null,
    val sourceDay: String? = null,
)
