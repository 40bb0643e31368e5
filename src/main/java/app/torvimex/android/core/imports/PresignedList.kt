/*
 * Serializable list of Presigned values, defaulting to empty when the field is missing.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
internal data class PresignedList(val parts: List<Presigned> = emptyList())
