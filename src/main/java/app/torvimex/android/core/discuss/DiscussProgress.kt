package app.torvimex.android.core.discuss

import kotlinx.serialization.Serializable

/**
 * Live phase signal emitted by the backend: a phase [kind] with an optional [detail].
 */
@Serializable
data class DiscussProgress(
    val kind: String,
    val detail: String? = null,
)
