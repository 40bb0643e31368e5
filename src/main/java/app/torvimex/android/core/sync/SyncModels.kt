/*
 * Extension readers let callers chain lookups on untyped JSON without casts, because each accepts
 * a null receiver and never throws when a value has the wrong kind.
 */
package app.torvimex.android.core.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/* ----- Lenient payload accessors: return an empty object or null on type mismatch ----- */

internal fun JsonElement?.obj(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())

/**
 * Only quoted strings count, so a JSON number 5 gives null.
 */
internal fun JsonElement?.str(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

/**
 * A quoted "true" also yields true, because the check reads the primitive's content text.
 */
internal fun JsonElement?.bool(): Boolean? =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.booleanOrNull

/**
 * Quoted text is rejected, so "3" gives null while a bare 3 gives 3.0.
 */
internal fun JsonElement?.num(): Double? =
    (this as? JsonPrimitive)?.takeIf { !it.isString && it !is JsonNull }?.doubleOrNull
