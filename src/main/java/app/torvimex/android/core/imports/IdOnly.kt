package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

// Body that carries only an id.
@Serializable
internal data class IdOnly(val id: String)
