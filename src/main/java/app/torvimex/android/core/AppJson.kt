/*
 * Holds the single Json configuration that every payload model in the library is read and written
 * with.
 */
package app.torvimex.android.core

import kotlinx.serialization.json.Json

/**
 * The one Json used to read and write payloads. Unknown keys are ignored, since server payloads
 * carry more than the models; defaults are encoded so generated ids and timestamps reach the server
 * and survive a save.
 */
val appJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
