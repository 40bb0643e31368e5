package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/** One earlier turn sent with a question: who spoke ([role], as in [UiTurn]) and what was said. */
@Serializable
data class DiscussHistoryTurn(val role: String, val content: String)
