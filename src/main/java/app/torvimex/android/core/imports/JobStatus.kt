/*
 * Serializable snapshot of a job's stage and optional progress details; only stage must be present
 * when decoding.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
data class JobStatus(
    val id: String = "",
    val stage: String,
    val progress: Double? = null,
    val overallProgress: Double? = null,
    val failureCode: String? = null,
    val jobsAhead: Int? = null,
)
