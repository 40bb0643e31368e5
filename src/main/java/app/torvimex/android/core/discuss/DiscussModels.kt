/*
 * Parses an ISO-8601 instant string, returning null for null or unparseable input instead of
 * throwing.
 */
package app.torvimex.android.core.discuss

import java.time.Instant

fun parseInstant(value: String?): Instant? {
    if (value == null) return null
    return runCatching { Instant.parse(value) }.getOrNull()
}
