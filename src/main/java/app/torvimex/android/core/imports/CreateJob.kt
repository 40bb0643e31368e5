/*
 * Serializable job-creation record holding a job id plus an optional duplicateOf id that defaults
 * to null when omitted.
 */
package app.torvimex.android.core.imports

import kotlinx.serialization.Serializable

@Serializable
data class CreateJob(
    val jobId: String,
    val duplicateOf: String? = null,
)
