package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/** The selected text that a question is anchored on. */
@Serializable
data class DiscussSelection(val text: String)
