package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

/**
 * Both fields must be present when decoding; private keeps it within this file.
 */
@Serializable
private data class Presigned(val partNumber: Int, val url: String)
