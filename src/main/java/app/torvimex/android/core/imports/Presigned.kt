package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

/**
 * Both fields must be present when decoding; internal keeps it within this module.
 */
@Serializable
internal data class Presigned(val partNumber: Int, val url: String)
