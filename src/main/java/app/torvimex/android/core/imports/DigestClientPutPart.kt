/*
 * Reads one slice of a file into memory and PUTs it to the given URL, returning the response's
 * ETag. Up to three attempts are made, waiting 1 and then 2 seconds between them. Cancellation
 * passes straight through, and any other failure is remembered and surfaced at the end.
 */
package app.torvimex.android.core.imports

import app.torvimex.android.core.net.Http
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Uploads one part (numbered from 1) of the file with bounded retry and returns its ETag. */
internal suspend fun DigestClient.putPart(
    number: Int,
    partSize: Int,
    size: Long,
    file: File,
    url: String,
): String = withContext(Dispatchers.IO) {
    var last: Throwable = DigestError.Network
    for (attempt in 0 until 3) {
        currentCoroutineContext().ensureActive()
        try {
            val offset = (number - 1).toLong() * partSize
            // The last part may be short: with partSize 100, size 250 and number 3, the offset is
            // 200 and the length 50.
            val length = minOf(partSize.toLong(), size - offset).toInt()
            val bytes = ByteArray(length)
            RandomAccessFile(file, "r").use {
                it.seek(offset)
                it.readFully(bytes)
            }
            val body = bytes.toRequestBody("application/octet-stream".toMediaType())
            val req = Request.Builder().url(url).put(body).build()
            Http.client.newCall(req).execute().use { response ->
                val etag = response.header("ETag")
                // A success status without an ETag is treated as a failed attempt.
                if (!response.isSuccessful || etag == null) throw IOException("part ${response.code}")
                return@withContext etag
            }
        } catch (err: CancellationException) {
            throw err
        } catch (err: Exception) {
            last = err
            if (attempt < 2) delay(1000L shl attempt)
        }
    }
    // Failures that are not a DigestError are reported as Network.
    throw if (last is DigestError) last else DigestError.Network
}
