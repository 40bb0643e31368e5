/*
 * Serializable web reference whose title and URI both default to null, so either may be missing.
 */
package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

@Serializable
data class WebSource(val title: String? = null, val uri: String? = null)
