/*
 * Downloads a job's product into a .part file beside its final name, checks it with
 * Rsg.verifyIntact and renames it into place, making up to six attempts. Network and IO failures
 * wait 1, 2, 3, 4 and then 5 seconds before the next try, while any other DigestError stops the
 * loop at once.
 */
package app.torvimex.android.core.imports

import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Downloads the product into a partial file with a small bounded retry before surfacing a network error.
 * A second whole-file verification failure is reported as a hash mismatch.
 */
internal suspend fun DigestClient.downloadProduct(
    scratch: File,
    jobId: String,
    onProgress: (DigestProgress) -> Unit,
): File = withContext(Dispatchers.IO) {
    scratch.mkdirs()
    val destination = File(scratch, "$jobId.torvimex")
    val partial = File(scratch, "$jobId.torvimex.part")
    // Clears any earlier finished copy, but an existing partial file is kept and handed to
    // appendDownload.
    destination.delete()
    if (!partial.exists()) partial.createNewFile()
    var verifyFailures = 0
    for (attempt in 0 until 6) {
        currentCoroutineContext().ensureActive()
        try {
            appendDownload("/api/cloud/jobs/$jobId/content", partial, onProgress)
            if (!Rsg.verifyIntact(partial)) {
                partial.delete()
                partial.createNewFile()
                // The first failed check throws Network and is retried on the emptied file, and
                // the second becomes HashMismatch.
                verifyFailures++
                throw if (verifyFailures >= 2) DigestError.HashMismatch else DigestError.Network
            }
            if (!partial.renameTo(destination)) throw IOException("rename failed")
            return@withContext destination
        } catch (e: CancellationException) {
            partial.delete()
            throw e
        } catch (e: DigestError) {
            if (e !is DigestError.Network) {
                partial.delete()
                throw e
            }
            if (attempt < 5) { onProgress(DigestProgress.Reconnecting); delay(1000L * (attempt + 1)) }
        } catch (e: IOException) {
            if (attempt < 5) { onProgress(DigestProgress.Reconnecting); delay(1000L * (attempt + 1)) }
        }
    }
    // Reached only after the sixth attempt fails with a retryable error.
    throw DigestError.Network
}
