/*
 * Serializable value holding quoted text, with a page number that defaults to null when absent.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class UiQuote(val text: String, val page: Int? = null)
