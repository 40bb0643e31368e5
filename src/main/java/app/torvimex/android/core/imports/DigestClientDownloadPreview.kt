package app.torvimex.android.core.imports

import app.torvimex.android.core.net.Http
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the job's preview into the scratch dir.
 *
 * Uses a 20-second call timeout, with no retry and no streaming progress.
 */
internal suspend fun DigestClient.downloadPreview(scratch: File, jobId: String): File = withContext(Dispatchers.IO) {
    val target = File(scratch, "$jobId-preview.torvimex")
    val req = Http.request("/api/cloud/jobs/$jobId/preview/content", token())
    // A derived client puts the 20-second limit on this call alone, including the body copy, and
    // leaves the shared Http.client unchanged.
    val client = Http.client.newBuilder().callTimeout(20, TimeUnit.SECONDS).build()
    client.newCall(req.build()).execute().use { response ->
        if (!response.isSuccessful) throw DigestError.Network
        response.body!!.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
    }
    target
}
