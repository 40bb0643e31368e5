package app.torvimex.android.core.imports

import app.torvimex.android.core.appJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Starts a server-side digest job for an upload with the local embedding profile and returns its job id. */
private suspend fun DigestClient.createJob(uploadId: String, batchId: String?): String {
    val path = "uploads/$uploadId/digest"
    val body = buildJsonObject {
        put("embeddingProfile", "local:cloud-multilingual-e5-small:384")
        // The batchId key is left out entirely when null, so the request never carries a JSON
        // null.
        if (batchId != null) put("batchId", batchId)
    }
    val response = api(path, "POST", body)
    return appJson.decodeFromString(CreateJob.serializer(), response).jobId
}
