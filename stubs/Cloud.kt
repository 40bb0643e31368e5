// Replacement for the app's backend, cloud import part: multipart uploads with presigned part URLs,
// digest jobs, preview and product packages, batches and re-import, all in memory. The digest is a
// stand-in for parsing, OCR and embedding: a UTF-8 text upload becomes a book with one chapter and
// one unit per paragraph; anything else fails with parse_failed.
package stubs

import app.torvimex.android.core.appJson
import app.torvimex.android.core.imports.JobStatus
import app.torvimex.android.core.imports.Rsg
import app.torvimex.android.core.library.Book
import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.library.Chapter
import app.torvimex.android.core.library.Unit
import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.security.MessageDigest
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal class Cloud(private val partSize: Int, private val baseUrl: String) {
    private class Upload(val id: String, val fileName: String, val byteSize: Long, val sha256: String, val partCount: Int) {
        val parts = HashMap<Int, ByteArray>()
        var content: ByteArray? = null
    }

    private class Job(val id: String, val upload: Upload, val jobsAhead: Int) {
        var stage = -1
        var failure: String? = null
        var book: BookContent? = null
    }

    private class Batch(val expectedCount: Long) {
        val jobs = ArrayList<Job>()
    }

    private val stages = listOf("queued", "parse", "chunk", "embed", "finalize", "publish", "completed")
    private val uploads = LinkedHashMap<String, Upload>()
    private val jobs = LinkedHashMap<String, Job>()
    private val batches = HashMap<String, Batch>()

    /** `PUT /parts/{uploadId}/{n}`: a presigned URL, outside `/api/`, so it needs no bearer. */
    @Synchronized
    fun storePart(exchange: HttpExchange) {
        val (uploadId, number) = exchange.requestURI.path.removePrefix("/parts/").split('/').let { it[0] to it.getOrNull(1) }
        val upload = uploads[uploadId]
        val n = number?.toIntOrNull()
        if (exchange.requestMethod != "PUT" || upload == null || n == null || n !in 1..upload.partCount) {
            return exchange.reply(404, code("not_found"))
        }
        val bytes = exchange.requestBody.readBytes()
        upload.parts[n] = bytes
        exchange.responseHeaders["ETag"] = etag(bytes)
        exchange.reply(200, ByteArray(0), "text/plain")
    }

    /** Serves `METHOD path` under `/api/cloud/`. */
    @Synchronized
    fun handle(exchange: HttpExchange, route: String, body: JsonObject) {
        val part = route.substringAfter(' ').split('/')
        val method = route.substringBefore(' ')
        when {
            route == "POST uploads" -> createUpload(exchange, body)
            route == "POST uploads/from-account-file" -> {
                val same = uploads.values.filter { it.sha256.equals(body.text("sha256"), true) && it.byteSize == body.text("byteSize").toLong() }
                val completed = same.firstOrNull { it.content != null }
                when {
                    completed != null -> exchange.reply(200, buildJsonObject { put("id", completed.id) })
                    same.isNotEmpty() -> exchange.reply(404, code("account_original_not_ready"))
                    else -> exchange.reply(404, code("not_found"))
                }
            }
            part[0] == "uploads" && part.size >= 2 -> {
                val upload = uploads[part[1]] ?: return exchange.reply(404, code("not_found"))
                when (part.getOrNull(2)) {
                    null -> exchange.reply(200, buildJsonObject {
                        put("status", if (upload.content != null) "completed" else "uploading")
                        put("uploadedParts", JsonArray(upload.parts.toSortedMap().map { (n, bytes) -> partJson(n, "etag", etag(bytes)) }))
                    })
                    "parts" -> exchange.reply(200, buildJsonObject {
                        put("parts", JsonArray(body.numbers("partNumbers").filter { it in 1..upload.partCount }
                            .map { partJson(it.toInt(), "url", "$baseUrl/parts/${upload.id}/$it") }))
                    })
                    "complete" -> completeUpload(exchange, upload, body)
                    else -> exchange.reply(404, code("not_found"))
                }
            }
            route == "POST jobs" -> {
                val upload = uploads[body.text("uploadId")]?.takeIf { it.content != null }
                    ?: return exchange.reply(404, code("upload_not_found"))
                val batchId = body["batchId"]?.jsonPrimitive?.contentOrNull
                val job = Job(UUID.randomUUID().toString(), upload, jobs.values.count { !it.finished })
                jobs[job.id] = job
                batchId?.let { batches[it]?.jobs?.add(job) }
                exchange.reply(200, buildJsonObject { put("id", job.id) })
            }
            part[0] == "jobs" && part.size >= 2 -> {
                val job = jobs[part[1]] ?: return exchange.reply(404, code("not_found"))
                when (method + " " + part.drop(2).joinToString("/")) {
                    "GET " -> exchange.reply(200, appJson.encodeToJsonElement(JobStatus.serializer(), advance(job)))
                    "DELETE " -> { if (!job.finished) job.failure = "cancelled"; exchange.reply(200, JsonObject(emptyMap())) }
                    "GET preview/content" -> job.book?.takeIf { job.stage >= stages.indexOf("chunk") }
                        ?.let { exchange.reply(200, pack(it.copy(units = it.units.take(3))), "application/octet-stream") }
                        ?: exchange.reply(404, code("preview_not_ready"))
                    "GET content" -> job.book?.takeIf { job.stage == stages.lastIndex }
                        ?.let { product(exchange, pack(it)) }
                        ?: exchange.reply(404, code("product_not_ready"))
                    else -> exchange.reply(404, code("not_found"))
                }
            }
            route == "POST batches" -> {
                batches[body.text("batchId")] = Batch(body.text("expectedCount").toLong())
                exchange.reply(200, JsonObject(emptyMap()))
            }
            part[0] == "batches" && part.size >= 2 -> {
                val batch = batches[part[1]] ?: return exchange.reply(404, code("not_found"))
                if (method == "DELETE") {
                    batch.jobs.filter { !it.finished }.forEach { it.failure = "cancelled" }
                    return exchange.reply(200, JsonObject(emptyMap()))
                }
                val counted = batch.jobs.size + body.text("submissionFailedCount").toLong() + body.text("cancelledCount").toLong()
                if (counted > batch.expectedCount) exchange.reply(409, code("batch_count_exceeded"))
                else exchange.reply(200, JsonObject(emptyMap()))
            }
            part[0] == "books" && part.getOrNull(2) == "reimport" -> {
                val held = jobs.values.any { it.book?.book?.id == part[1] }
                exchange.reply(200, buildJsonObject { put("requiresNewImport", !held) })
            }
            else -> exchange.reply(404, code("not_found"))
        }
    }

    private val Job.finished get() = failure != null || stage == stages.lastIndex

    private fun createUpload(exchange: HttpExchange, body: JsonObject) {
        val size = body.text("byteSize").toLong()
        if (size > 128L * 1024 * 1024) return exchange.reply(413, code("file_too_large"))
        // An unfinished upload of the same file is handed back, so the client resumes it.
        val upload = uploads.values.firstOrNull { it.content == null && it.sha256 == body.text("sha256") && it.byteSize == size }
            ?: Upload(UUID.randomUUID().toString(), body.text("fileName"), size, body.text("sha256"),
                maxOf(1L, (size + partSize - 1) / partSize).toInt()).also { uploads[it.id] = it }
        exchange.reply(200, buildJsonObject { put("id", upload.id); put("partSize", partSize); put("partCount", upload.partCount) })
    }

    private fun completeUpload(exchange: HttpExchange, upload: Upload, body: JsonObject) {
        val listed = body["parts"]?.jsonArray?.associate { it.jsonObject.text("partNumber").toInt() to it.jsonObject.text("etag") }.orEmpty()
        val joined = (1..upload.partCount).mapNotNull { upload.parts[it] }.fold(ByteArray(0), ByteArray::plus)
        val intact = (1..upload.partCount).all { n -> upload.parts[n]?.let { etag(it) } == listed[n] } &&
            joined.size.toLong() == upload.byteSize && hex("SHA-256", joined).equals(upload.sha256, true)
        if (!intact) return exchange.reply(409, code("hash_mismatch"))
        upload.content = joined
        exchange.reply(200, buildJsonObject { put("id", upload.id) })
    }

    /** One stage further on each poll, until completed; a failed or cancelled job stays failed. */
    private fun advance(job: Job): JobStatus {
        if (job.failure == null && job.stage < stages.lastIndex && stages[++job.stage] == "parse") {
            job.book = digest(job.upload)
            if (job.book == null) job.failure = "parse_failed"
        }
        val overall = maxOf(job.stage, 0).toDouble() / stages.lastIndex
        return if (job.failure != null) JobStatus(job.id, "failed", overallProgress = overall, failureCode = job.failure)
        else JobStatus(job.id, stages[job.stage], if (job.stage == 0) 0.0 else 1.0, overall, jobsAhead = job.jobsAhead.takeIf { job.stage == 0 })
    }

    private fun digest(upload: Upload): BookContent? {
        val text = runCatching {
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(upload.content!!)).toString()
        }.getOrNull()?.takeIf { t -> t.none { it.isISOControl() && it !in "\n\r\t" } } ?: return null
        val paragraphs = text.split(Regex("\\r?\\n\\s*\\n")).map { it.trim() }.filter { it.isNotEmpty() }
        if (paragraphs.isEmpty()) return null
        val bookId = UUID.randomUUID().toString()
        val title = upload.fileName.substringBeforeLast('.')
        val chapter = Chapter("$bookId-1", bookId, title = title, order = 0)
        return BookContent(
            Book(bookId, title = title, format = "txt", fileName = upload.fileName, fileSize = upload.byteSize),
            listOf(chapter),
            paragraphs.mapIndexed { i, p -> Unit("$bookId-1-$i", bookId, chapter.id, i, "para", p) },
        )
    }

    /** The package the library opens: an RSG2 holding `book.json`. */
    private fun pack(content: BookContent): ByteArray {
        val dir = Files.createTempDirectory("stub-package").toFile()
        try {
            val json = File(dir, "book.json").apply { writeText(appJson.encodeToString(BookContent.serializer(), content)) }
            val out = File(dir, "package.rsg")
            Rsg.pack(mapOf("book.json" to json), out)
            return out.readBytes()
        } finally {
            dir.deleteRecursively()
        }
    }

    /** Honours `Range: bytes=N-` with 206, and answers 416 past the end. */
    private fun product(exchange: HttpExchange, bytes: ByteArray) {
        val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.substringBefore('-')?.toIntOrNull()
            ?: return exchange.reply(200, bytes, "application/octet-stream")
        if (from >= bytes.size) {
            exchange.responseHeaders["Content-Range"] = "bytes */${bytes.size}"
            return exchange.reply(416, ByteArray(0), "text/plain")
        }
        exchange.responseHeaders["Content-Range"] = "bytes $from-${bytes.size - 1}/${bytes.size}"
        exchange.reply(206, bytes.copyOfRange(from, bytes.size), "application/octet-stream")
    }

    private fun partJson(n: Int, key: String, value: String) = buildJsonObject { put("partNumber", n); put(key, value) }

    private fun etag(bytes: ByteArray) = "\"" + hex("MD5", bytes) + "\""

    private fun hex(algorithm: String, bytes: ByteArray) =
        MessageDigest.getInstance(algorithm).digest(bytes).joinToString("") { "%02x".format(it) }
}
