/*
 * Works with the cloud processing service for the signed-in user: it gets a book file onto the
 * service, either by adopting a copy the account already holds or by a resumable multipart upload
 * to presigned URLs; it then starts a processing job, polls that job until it finishes (fetching a
 * preview along the way if asked), and downloads results with resumable range requests. Every JSON
 * call goes through api, which attaches the token from tokenProvider and turns service error codes
 * into DigestError cases through mapError. Part uploads and downloads build their own OkHttp
 * requests. The upload id that directUpload returns is the value createJob takes, and the job id
 * from createJob drives poll and cancelJob. Progress goes back to callers as DigestProgress values
 * through onProgress callbacks, and the two extension functions at the end turn a DigestError into
 * user-facing text and an optional next step.
 */
package app.torvimex.android.core.imports

import app.torvimex.android.core.L
import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Client for the /api/cloud endpoints: multipart uploads, digest jobs, job polling,
 * preview and product download.
 */
class DigestClient(private val tokenProvider: () -> String?) {
    /**
     * Throws NotSignedIn when the provider yields null, so every api call and both direct
     * downloads fail before any request is sent if there is no token.
     */
    internal fun token(): String = tokenProvider() ?: throw DigestError.NotSignedIn

    /**
     * Sends one JSON call under /api/cloud/ and returns the raw response text; callers decode it
     * themselves with appJson.
     */
    internal suspend fun api(
        path: String,
        method: String = "GET",
        body: JsonObject? = null,
    ): String {
        val req =
            Http.request("/api/cloud/$path", token())
                .let {
                    // Any method string other than POST or DELETE falls through to GET. A POST
                    // with no body sends an empty JSON object, as reimport does.
                    when (method) {
                        "POST" -> it.post(Http.jsonBody(body ?: JsonObject(emptyMap())))
                        "DELETE" -> it.delete()
                        else -> it.get()
                    }
                }
        return try {
            Http.call(req)
        } catch (e: ApiException) {
            // ApiException is replaced by the mapped DigestError case, or rethrown as is when
            // mapError recognises neither its status nor its code.
            throw mapError(e)
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so it is never reported as a network error.
            throw e
        } catch (e: IOException) {
            // An I/O failure loses its detail and becomes DigestError.Network.
            throw DigestError.Network
        }
    }

    /**
     * The branches are tested in order, so a 401 wins over any code in the body, and 413 means
     * FileTooLarge whatever the code is.
     */
    private fun mapError(e: ApiException): Exception =
        when {
            e.status == 401 -> DigestError.NotSignedIn
            e.code == "sync_quota_exceeded" -> DigestError.StorageFull
            e.code == "file_too_large" || e.status == 413 -> DigestError.FileTooLarge
            e.code == "ocr_quota_month" || e.code == "ocr_quota_day" -> {
                // The error body is parsed leniently: if it is not a JSON object, or a field is
                // missing or has the wrong type, the counts default to 0 and resetsAt to empty.
                // For example, code ocr_quota_day with body
                // {"pagesNeeded":120,"pagesRemaining":30} gives OcrQuota(day = true, 120, 30, "").
                val body = runCatching { appJson.parseToJsonElement(e.body).jsonObject }.getOrNull()
                DigestError.OcrQuota(
                    day = e.code == "ocr_quota_day",
                    pagesNeeded = runCatching { body?.get("pagesNeeded")?.jsonPrimitive?.int }.getOrNull() ?: 0,
                    pagesRemaining = runCatching { body?.get("pagesRemaining")?.jsonPrimitive?.int }.getOrNull() ?: 0,
                    resetsAt = runCatching { body?.get("resetsAt")?.jsonPrimitive?.content }.getOrNull().orEmpty(),
                )
            }
            e.code == "cloud_quota_exhausted" -> DigestError.QuotaExhausted
            e.code == "cloud_daily_limit" -> DigestError.DailyLimit
            e.code == "cloud_job_in_flight" -> DigestError.JobInFlight
            e.code == "cloud_queue_full" -> DigestError.QueueFull
            // A 409 that carries some other code is not matched here and reaches callers as the
            // raw ApiException; directUpload handles that case itself when completing.
            e.code == "hash_mismatch" || (e.status == 409 && e.code == null) -> DigestError.HashMismatch
            else -> e
        }

    // ── cloud queue backpressure (cloud_queue_full) ─────────────────────────
    // A full queue is treated as transient: retry every 5 s, reporting the wait
    // through onWait, for up to 720 attempts (~1 h) before giving up.
    private suspend fun <T> whileQueueFull(
        onWait: () -> Unit,
        op: suspend () -> T,
    ): T {
        var attempt = 0
        while (true) {
            try {
                // op is run again in full on each retry, so the request it wraps is sent again
                // rather than resumed.
                return op()
            } catch (e: DigestError.QueueFull) {
                attempt++
                if (attempt >= 720) throw e // ~1 h of backpressure
                onWait()
                delay(5_000)
                currentCoroutineContext().ensureActive()
            }
        }
    }

    // ── account-copy adoption ────────────────────────────────────────────────
    /** The uploads id for a file with this hash that is already in the user's
     *  account, obtained without re-uploading. While the account copy is not ready
     *  yet, retries every 3 s. null = nothing usable cloud-side, so the caller
     *  falls back to a plain upload. */
    suspend fun adoptAccountOriginal(
        sha256: String,
        byteSize: Long,
        onProgress: (DigestProgress) -> Unit,
    ): String? {
        // Reports zero upload progress before the first request, so the UI shows an upload
        // starting even though no bytes are sent.
        onProgress(DigestProgress.Uploading(0.0))
        repeat(40) { attempt ->
            currentCoroutineContext().ensureActive()
            val body =
                buildJsonObject {
                    put("sha256", sha256)
                    put("byteSize", byteSize)
                }
            try {
                val resp = api("uploads/from-account-file", "POST", body)
                return appJson.decodeFromString(IdOnly.serializer(), resp).id
            } catch (e: ApiException) {
                // Only this status and code pair counts as "not ready yet". Any other ApiException
                // that mapError left unmapped ends adoption with null.
                if (e.status == 404 && e.code == "account_original_not_ready") {
                    // attempt runs 0..39, so the 40th not-ready answer returns null instead of
                    // waiting again.
                    if (attempt == 39) return null
                    // 40 × 3 s ≈ 2 min of waiting for the account copy
                    delay(3_000)
                } else {
                    return null
                }
            } catch (e: DigestError) {
                // Network and JobInFlight give up quietly so the caller can fall back to a plain
                // upload. Errors such as NotSignedIn, StorageFull or QueueFull still propagate.
                if (e is DigestError.Network || e is DigestError.JobInFlight) return null
                throw e
            }
        }
        return null
    }

    // ── direct multipart upload ──────────────────────────────────────────────
    suspend fun directUpload(
        file: File,
        uploadName: String,
        sha256: String,
        byteSize: Long,
        contentType: String,
        onProgress: (DigestProgress) -> Unit,
    ): String {
        // Creating the upload is the only step wrapped in queue-full waiting; the status, presign
        // and complete calls below are not.
        val created =
            whileQueueFull({ onProgress(DigestProgress.Processing("queued", 0.0)) }) {
                val resp =
                    api(
                        "uploads",
                        "POST",
                        buildJsonObject {
                            put("fileName", uploadName)
                            put("byteSize", byteSize)
                            put("sha256", sha256)
                            put("contentType", contentType)
                        },
                    )
                appJson.decodeFromString(CreateUpload.serializer(), resp)
            }
        // Resume support: which parts are already on the service?
        val status = appJson.decodeFromString(UploadStatus.serializer(), api("uploads/${created.id}"))
        val etags = mutableMapOf<Int, String>()
        status.uploadedParts?.forEach { etags[it.partNumber] = it.etag }

        // Part numbers run from 1 to partCount. For example, with partCount 5 and parts 1 and 2
        // already present, remaining is [3, 4, 5] and done starts at 2.
        val remaining = (1..created.partCount).filter { it !in etags }
        var done = etags.size
        // Presigned URLs are requested at most 20 part numbers per call, and each batch is
        // uploaded before the next batch's URLs are fetched.
        remaining.chunked(20).forEach { batch ->
            val urlsResp = api("uploads/${created.id}/parts", "POST", buildJsonObject { put("partNumbers", buildJsonArray { batch.forEach { add(JsonPrimitive(it)) } }) })
            val urls = appJson.decodeFromString(PresignedList.serializer(), urlsResp).parts
            for (n in batch) {
                // A URL missing for a requested part number is treated as a network failure and
                // aborts the whole upload.
                val url = urls.firstOrNull { it.partNumber == n }?.url ?: throw DigestError.Network
                etags[n] = putPart(n, created.partSize, byteSize, file, url)
                done++
                onProgress(DigestProgress.Uploading(done.toDouble() / created.partCount))
            }
        }
        try {
            api(
                "uploads/${created.id}/complete",
                "POST",
                buildJsonObject {
                    put(
                        "parts",
                        buildJsonArray {
                            // Parts are sent in ascending part-number order with their ETags,
                            // whatever order they were uploaded or resumed in.
                            etags.toSortedMap().forEach { (n, e) -> add(buildJsonObject { put("partNumber", n); put("etag", e) }) }
                        },
                    )
                },
            )
        } catch (e: ApiException) {
            // A 409 that mapError left as a raw ApiException is still reported as HashMismatch
            // when completing.
            if (e.status == 409) throw DigestError.HashMismatch
            throw e
        }
        return created.id
    }

    // Uploads one part of the file to its presigned URL and returns the part's ETag.
    private suspend fun putPart(
        file: File,
        number: Int,
        partSize: Int,
        size: Long,
        url: String,
    ): String =
        withContext(Dispatchers.IO) {
            // The part number is 1-based. For example, with partSize 5_000_000 and a size of
            // 12_000_000, part 3 starts at offset 10_000_000 and its length is clamped to the
            // 2_000_000 bytes that are left.
            val offset = (number - 1).toLong() * partSize
            val length = minOf(partSize.toLong(), size - offset).toInt()
            // The whole part is held in memory before sending, so memory use per call is up to
            // partSize bytes.
            val bytes = ByteArray(length)
            RandomAccessFile(file, "r").use { raf ->
                raf.seek(offset)
                // readFully throws if the file has become shorter than the declared size.
                raf.readFully(bytes)
            }
            // A null media type sends the bytes with no Content-Type header.
            val req = Request.Builder().url(url).put(bytes.toRequestBody(null)).build()
            Http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw DigestError.Network
                // A success response without an ETag header is also treated as a network failure,
                // because complete needs an ETag for every part.
                resp.header("ETag") ?: throw DigestError.Network
            }
        }

    // ── job creation (in-flight retry, queue-full wait) ──────────────────────
    suspend fun createJob(
        uploadId: String,
        batchId: String?,
        onProgress: (DigestProgress) -> Unit,
    ): String {
        // 409 cloud_job_in_flight: retry every 30 s, max 3.
        repeat(3) { attempt ->
            try {
                // Queue-full waits happen inside each in-flight attempt, so one attempt can itself
                // last up to the queue-full limit before JobInFlight is considered.
                return whileQueueFull({ onProgress(DigestProgress.Processing("queued", 0.0)) }) {
                    val resp =
                        api(
                            "jobs",
                            "POST",
                            buildJsonObject {
                                put("uploadId", uploadId)
                                put("batchId", batchId)
                            },
                        )
                    appJson.decodeFromString(IdOnly.serializer(), resp).id
                }
            } catch (e: DigestError.JobInFlight) {
                // Three attempts mean at most two 30 s waits before JobInFlight propagates.
                if (attempt == 2) throw e
                delay(30_000)
            }
        }
        throw DigestError.Network
    }

    // ── poll ─────────────────────────────────────────────────────────────────
    suspend fun poll(
        jobId: String,
        wantPreview: Boolean,
        onPreview: suspend (File) -> Unit,
        scratch: File,
        onProgress: (DigestProgress) -> Unit,
    ) {
        // anomalies counts consecutive failed status fetches and is reset by any successful one.
        // lastStage, lastProgress and lastChange track when the job last visibly moved.
        var anomalies = 0
        var lastStage: String? = null
        var lastProgress: Double? = null
        var lastChange = System.currentTimeMillis()
        var previewDone = false
        while (true) {
            currentCoroutineContext().ensureActive()
            val status =
                try {
                    appJson.decodeFromString(JobStatus.serializer(), api("jobs/$jobId"))
                } catch (e: DigestError.NotSignedIn) {
                    throw e
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Any failure except sign-in loss and cancellation is retried. The 31st
                    // failure in a row ends polling, after roughly 30 waits of 2 s plus request
                    // time.
                    anomalies++ // transient blip — wait and retry
                    if (anomalies > 30) throw DigestError.Network
                    onProgress(DigestProgress.Reconnecting)
                    delay(2_000)
                    continue
                }
            anomalies = 0
            // A job whose stage and progress stay the same for more than 45 minutes is given up as
            // a network failure. A queued job is exempt, so time spent waiting in the queue never
            // counts as a stall.
            if (status.stage == lastStage && status.progress == lastProgress && status.stage != "queued") {
                if (System.currentTimeMillis() - lastChange > 45 * 60 * 1000L) throw DigestError.Network
            } else {
                lastStage = status.stage
                lastProgress = status.progress
                lastChange = System.currentTimeMillis()
            }
            // The stall check runs before this, so a failed job is still reported by its
            // failureCode, or "unknown" when there is none.
            if (status.stage == "failed") throw DigestError.Terminal(status.failureCode ?: "unknown")
            // A queued job with nobody ahead of it is shown as "starting" instead of "queued".
            val displayStage = if (status.stage == "queued" && status.jobsAhead == 0) "starting" else status.stage
            onProgress(DigestProgress.Processing(displayStage, status.overallProgress ?: 0.0))
            // A preview is tried only once the job is in one of these later stages.
            if (wantPreview && !previewDone && status.stage in setOf("chunk", "embed", "finalize", "publish")) {
                // Preview failures are ignored. previewDone stays false unless onPreview also
                // succeeds, so the preview is tried again on later polls.
                val got = runCatching { downloadPreview(scratch, jobId) }.getOrNull()
                if (got != null) {
                    previewDone = runCatching { onPreview(got) }.isSuccess
                    // The downloaded preview file is deleted after the callback whether the
                    // callback succeeded or not, so onPreview must finish with the file before it
                    // returns.
                    got.delete()
                }
            }
            // Both completed and duplicate end polling normally. The preview step above has
            // already run for this round.
            if (status.stage == "completed" || status.stage == "duplicate") return
            delay(2_000)
        }
    }

    private suspend fun downloadPreview(
        jobId: String,
        scratch: File,
    ): File =
        withContext(Dispatchers.IO) {
            // The file name comes from the job id, so a second preview for the same job overwrites
            // the first in scratch.
            val out = File(scratch, "preview-$jobId")
            val req = Http.request("/api/cloud/jobs/$jobId/preview", token()).get().build()
            Http.client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) throw DigestError.Network
                FileOutputStream(out).use { sink -> resp.body!!.byteStream().use { it.copyTo(sink) } }
            }
            out
        }

    // ── product download ─────────────────────────────────────────────────────
    suspend fun downloadProduct(
        jobId: String,
        scratch: File,
        onProgress: (DigestProgress) -> Unit,
    ): File = downloadProduct(scratch, jobId, onProgress)

    // Resumes a download into partial from its current size; onProgress reports
    // bytes so far and the content total when known (absolute, across resumes).
    internal suspend fun appendDownload(
        path: String,
        partial: File,
        onProgress: (DigestProgress) -> Unit,
    ) {
        // The current length of partial is the resume offset. An empty or missing file sends no
        // Range header and asks for the whole body.
        val existing = partial.length()
        val req =
            Http
                .request(path, token())
                .let { if (existing > 0) it.header("Range", "bytes=$existing-") else it }
        // readTimeout, not a call timeout: a long download keeps going as long as
        // bytes keep arriving; only a stalled stream trips this.
        val client =
            Http.client
                .newBuilder()
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
        client.newCall(req.build()).execute().use { resp ->
            val (startAt, total) =
                when (resp.code) {
                    200 -> {
                        // A 200 means the server ignored the range, so the file is truncated and
                        // written again from byte 0.
                        partial.writeBytes(ByteArray(0)) // full body: start the file over
                        0L to (resp.body?.contentLength()?.takeIf { it > 0 })
                    }
                    // A resumed request (existing > 0) must continue exactly at our
                    // offset; anything else restarts from scratch.
                    206 -> {
                        val cr = resp.header("Content-Range")
                        if (existing > 0 && (cr == null || !cr.startsWith("bytes $existing-"))) {
                            partial.writeBytes(ByteArray(0)) // next attempt starts clean
                            throw DigestError.Network
                        }
                        // The total is read from after the slash in Content-Range. For example,
                        // with existing 1000 and "bytes 1000-4999/5000", writing starts at 1000
                        // and the total is 5000. A "*" total gives null.
                        existing to cr?.substringAfterLast('/')?.toLongOrNull()
                    }
                    401 -> throw DigestError.NotSignedIn
                    // A 410 ends the download as Terminal with failure code digest_synced instead
                    // of a retryable network error.
                    410 -> throw DigestError.Terminal("digest_synced")
                    // 416 = our offset isn't satisfiable. On a resume (existing > 0) the
                    // partial file is taken as already complete.
                    416 -> {
                        // This returns from appendDownload itself, leaving the partial file as it
                        // is.
                        if (existing > 0) return
                        throw DigestError.Network
                    }
                    else -> throw DigestError.Network
                }
            var written = startAt
            onProgress(DigestProgress.Downloading(written, total))
            // The body is appended after the existing bytes; for a 200 the file was emptied just
            // above, so appending starts at byte 0.
            FileOutputStream(partial, true).use { out ->
                val buf = ByteArray(65536)
                var lastEmit = 0L
                resp.body!!.byteStream().use { input ->
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        // Progress is emitted only after more than 256 KiB has arrived since the
                        // last report, plus once at the start and once at the end.
                        if (written - lastEmit > 256 * 1024) {
                            onProgress(DigestProgress.Downloading(written, total))
                            lastEmit = written
                        }
                    }
                }
            }
            onProgress(DigestProgress.Downloading(written, total))
            // Short stream = connection dropped mid-file.
            if (total != null && written < total) throw DigestError.Network
        }
    }

    suspend fun cancelJob(jobId: String) {
        // Any failure is ignored, so cancelling a job that is already gone or unreachable does
        // nothing.
        runCatching { api("jobs/$jobId", "DELETE") }
    }

    // ── batch declaration: id and expected job count ──
    suspend fun registerBatch(
        batchId: String,
        expectedCount: Int,
    ) {
        // The response text is discarded; only a thrown error tells the caller that registration
        // failed.
        api(
            "batches",
            "POST",
            buildJsonObject {
                put("batchId", batchId)
                put("expectedCount", expectedCount)
            },
        )
    }

    suspend fun sealBatch(
        batchId: String,
        submissionFailed: Int,
        cancelled: Int,
    ) {
        // Sends the counts of jobs that failed to submit or were cancelled, so the batch can be
        // closed out with the service.
        api(
            "batches/$batchId/seal",
            "POST",
            buildJsonObject {
                put("submissionFailedCount", submissionFailed)
                put("cancelledCount", cancelled)
            },
        )
    }

    suspend fun cancelBatch(batchId: String) {
        // As with cancelJob, any failure is swallowed.
        runCatching { api("batches/$batchId", "DELETE") }
    }

    // ── re-import of a book ──
    // true when the service answers that a new import is required; false otherwise
    // or on any failure.
    suspend fun reimport(bookId: String): Boolean =
        runCatching {
            val resp = api("books/$bookId/reimport", "POST")
            // The check compares the primitive's content, so both a JSON boolean true and the
            // string "true" count. A missing field, or a response that is not a JSON object, gives
            // false.
            appJson.parseToJsonElement(resp).jsonObject["requiresNewImport"]?.jsonPrimitive?.content == "true"
        }.getOrDefault(false)
}

/**
 * Terminal is chosen by its failure code, and any code not listed here gets the generic failure
 * text. OcrQuota picks its wording from the day flag only; the page counts and reset time are not
 * shown.
 */
fun DigestError.humanMessage(): String = when (this) {
    is DigestError.NotSignedIn -> L("Sign in first to use cloud processing.")
    is DigestError.FileTooLarge -> L("This file is too large for cloud processing.")
    is DigestError.StorageFull -> L("Cloud storage is full. Free up space and sync again.")
    is DigestError.HashMismatch -> L("The upload was corrupted in transit. Please try again.")
    is DigestError.QuotaExhausted -> L("Monthly cloud processing quota reached. Upgrade to Plus for more.")
    is DigestError.OcrQuota -> if (day) L("You've used today's OCR pages") else L("Not enough OCR pages left this month")
    is DigestError.DailyLimit -> L("Daily submission limit reached. Please try again tomorrow.")
    is DigestError.JobInFlight -> L("Another book is being processed. Please wait for it to finish.")
    is DigestError.QueueFull -> L("The queue is full. Please wait for current jobs to finish.")
    is DigestError.Terminal -> when (failure) {
        "drm_protected" -> L("This book is DRM protected and can't be imported.")
        "unsupported_format" -> L("Unsupported format (Kindle print replica). Can't import.")
        "mobi_converter_unavailable" -> L("Cannot process Kindle format at this time. Please try again later.")
        "needs_ocr" -> L("This looks like a scanned book. Cloud processing can't read it yet.")
        "parse_failed" -> L("The server couldn't read this file. It may be damaged or in an unsupported format.")
        else -> L("Cloud processing failed on this file.")
    }
    is DigestError.Network -> L("Check your network. Cloud digest continues when you're back online.")
    is DigestError.BundleInvalid -> L("The processed book couldn't be saved on this device.")
}

/// A short, actionable follow-up for the same verdict. The message says what
/// happened; this says what the user can DO about it. Null for the verdicts
/// with no sensible action (permanent refusals) — an empty hint is
/// worse than no hint.
fun DigestError.recoverySuggestion(): String? = when (this) {
    is DigestError.NotSignedIn -> L("Sign in under Settings, then choose the file again to import.")
    is DigestError.FileTooLarge -> L("Cloud files are limited to 128MB. Please compress or split the file.")
    is DigestError.StorageFull -> L("Delete cloud copies or chats you no longer need, then try again.")
    is DigestError.HashMismatch -> L("Temporary file was cleared. Please choose the file again to upload.")
    is DigestError.QuotaExhausted -> L("You can keep reading. Try again after your monthly quota resets.")
    // The book itself still reads; only OCR is held back.
    is DigestError.OcrQuota -> L("You can still read this book as a plain file. OCR just won't run on it yet.")
    is DigestError.DailyLimit -> L("Please wait until tomorrow to choose the file again.")
    is DigestError.JobInFlight -> L("Please wait for the current file to finish, then choose this file again.")
    is DigestError.QueueFull -> L("Please wait for existing jobs to finish before submitting another book.")
    is DigestError.Terminal -> when (failure) {
        "drm_protected", "unsupported_format" -> null
        "needs_ocr" -> L("Try a PDF or EPUB that contains real text.")
        "parse_failed" -> L("Please choose the original file again. Torvimex will upload it with the correct file type.")
        else -> L("Temporary file was cleared. Please choose the file again to import.")
    }
    is DigestError.Network -> L("Please check your network connection, then choose the file again.")
    is DigestError.BundleInvalid -> L("Your original file is still readable. Choose the file again later to retry.")
}
