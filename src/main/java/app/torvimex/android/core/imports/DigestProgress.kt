package app.torvimex.android.core.imports

/**
 * Phases of a cloud digest job. Download progress stays indeterminate
 * (`total` is null) when no byte length is known.
 */
sealed interface DigestProgress {
    data class Uploading(val fraction: Double) : DigestProgress
    data class Processing(val stage: String, val fraction: Double) : DigestProgress
    /**
     * With a null total, only `received` can be shown, and no fraction exists.
     */
    data class Downloading(val received: Long, val total: Long?) : DigestProgress
    object Reconnecting : DigestProgress
}
