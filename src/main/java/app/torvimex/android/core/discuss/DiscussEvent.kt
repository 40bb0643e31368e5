/*
 * Sealed set of discussion events (text tokens, metadata, errors, tool requests and progress), so
 * a `when` over them can be exhaustive without an else branch.
 */
package app.torvimex.android.core.discuss

sealed interface DiscussEvent {
    data class Token(val text: String) : DiscussEvent
    data class Meta(val meta: DiscussMeta) : DiscussEvent
    data class Error(val message: String) : DiscussEvent
    data class Tool(val request: DiscussToolRequest) : DiscussEvent
    data class Progress(val progress: DiscussProgress) : DiscussEvent
}
