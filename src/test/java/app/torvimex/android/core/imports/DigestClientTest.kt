/*
 * Checks DigestClient's import pipeline: a part-wise upload or adoption of the account's copy, job
 * creation and polling, product download with checking and resuming, batches, and how server
 * refusals map to DigestError. Most tests run against the local Backend with 64-byte parts. The
 * scripted ones queue MockWebServer answers, so the queue's order must match the order of the
 * client's requests. The uploaded text is four paragraphs joined by blank lines, which come back
 * as four units.
 */
package app.torvimex.android.core.imports

import app.torvimex.android.core.appJson
import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.net.ApiException
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.test.runTest
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import stubs.Backend

class DigestClientTest {
    @TempDir
    lateinit var dir: File
    private val backend = Backend(partSize = 64).useAsBackend()
    private val client = DigestClient { "reader" }
    private val paragraphs = listOf(
        "The keeper lit the lamp every night.", "Ships passed the rock safely.",
        "One winter a storm broke the glass.", "Mara kept a fire burning until dawn.",
    )

    @AfterEach
    fun stop() = backend.close()

    /**
     * Without bytes, the file holds the four paragraphs: 136 characters plus three two-character
     * separators, 142 bytes.
     */
    private fun file(name: String, bytes: ByteArray = paragraphs.joinToString("\n\n").toByteArray()) =
        File(dir, name).apply { writeBytes(bytes) }

    /**
     * Lowercase hex SHA-256, the form that directUpload and adoptAccountOriginal take.
     */
    private fun sha256(f: File) = MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }

    private suspend fun upload(f: File, onProgress: (DigestProgress) -> Unit = {}) =
        client.directUpload(f, f.name, sha256(f), f.length(), "text/plain", onProgress)

    /**
     * Uploads the default file, starts a job outside any batch, polls it to completion and returns
     * the job id for a download.
     */
    private suspend fun digested(): String {
        val job = client.createJob(upload(file("lighthouse.txt")), null) {}
        client.poll(job, false, {}, dir) {}
        return job
    }

    /**
     * Unpacks the package into a directory beside it and decodes its book.json.
     */
    private fun open(pkg: File) = appJson.decodeFromString(
        BookContent.serializer(),
        Rsg.unpack(pkg, File(dir, pkg.name + "-open")).getValue("book.json").readText(),
    )

    @Test
    fun `a book file is uploaded in parts, and the account's copy is adopted after`() = runTest {
        val book = file("lighthouse.txt")
        val progress = ArrayList<DigestProgress>()
        val id = upload(book) { progress += it }
        // 142 bytes make (142 + 63) / 64 = 3 parts of 64, 64 and 14 bytes, so progress reports
        // 1/3, 2/3 and 1.0, one per part.
        val parts = ((book.length() + 63) / 64).toInt()
        assertEquals((1..parts).map { DigestProgress.Uploading(it.toDouble() / parts) }, progress)
        // The same hash and length adopt the original just uploaded and return its id, while an
        // unknown hash gives null.
        assertEquals(id, client.adoptAccountOriginal(sha256(book), book.length()) {})
        assertNull(client.adoptAccountOriginal("0".repeat(64), 1) {})
    }

    @Test
    fun `an upload is digested with its progress and preview, and a cancelled job ends`() = runTest {
        val id = upload(file("lighthouse.txt"))
        val job = client.createJob(id, null) {}
        val stages = ArrayList<String>()
        var preview: BookContent? = null
        // With preview on, the callback gets a package before completion; every progress is
        // Processing, and its stages are recorded in order.
        client.poll(job, true, { preview = open(it) }, dir) { stages += (it as DigestProgress.Processing).stage }
        assertEquals(listOf("starting", "parse", "chunk", "embed", "finalize", "publish", "completed"), stages)
        // The preview holds the first three of the four paragraphs.
        assertEquals(paragraphs.take(3), preview!!.units.map { it.text })

        val other = client.createJob(id, null) {}
        client.cancelJob(other)
        // A job cancelled before polling ends in a Terminal failure "cancelled" rather than a
        // product.
        assertEquals("cancelled", assertThrows<DigestError.Terminal> { client.poll(other, false, {}, dir) {} }.failure)
    }

    @Test
    fun `the digested book is downloaded, checked and opened`() = runTest {
        val job = digested()
        val product = client.downloadProduct(job, dir) {}
        // The product is saved in the given directory, named after the job id.
        assertEquals("$job.torvimex", product.name)
        val content = open(product)
        // The title is the uploaded file's name without its extension.
        assertEquals("lighthouse", content.book.title)
        assertEquals(paragraphs, content.units.map { it.text })
    }

    @Test
    fun `several books are imported as one batch`() = runTest {
        client.registerBatch("batch-1", 2)
        val id = upload(file("lighthouse.txt"))
        val jobs = List(2) { client.createJob(id, "batch-1") {} }
        // Sealing with 1 and 0 is refused with 409, while 0 and 0 is accepted. Cancelling the
        // batch then cancels its jobs, as the poll of the second job shows.
        assertEquals(409, assertThrows<ApiException> { client.sealBatch("batch-1", 1, 0) }.status)
        client.sealBatch("batch-1", 0, 0)
        client.cancelBatch("batch-1")
        assertEquals("cancelled", assertThrows<DigestError.Terminal> { client.poll(jobs[1], false, {}, dir) {} }.failure)
    }

    @Test
    fun `a book needs a new import only when the cloud no longer holds its original`() = runTest {
        val bookId = open(client.downloadProduct(digested(), dir) {}).book.id
        // reimport is false for a book whose original the cloud holds, and true for an id it has
        // never seen.
        assertFalse(client.reimport(bookId))
        assertTrue(client.reimport("book-from-elsewhere"))
    }

    @Test
    fun `a cloud failure is explained with what to do about it`() = runTest {
        // The backend cannot process these bytes, so polling ends in a Terminal failure whose
        // message and suggestion are checked.
        val job = client.createJob(upload(file("photo.jpg", byteArrayOf(-1, -40, -1, 0, 16))), null) {}
        val failure = assertThrows<DigestError.Terminal> { client.poll(job, false, {}, dir) {} }
        assertEquals("The server couldn't read this file. It may be damaged or in an unsupported format.", failure.humanMessage())
        assertEquals(
            "Please choose the original file again. Torvimex will upload it with the correct file type.",
            failure.recoverySuggestion(),
        )
        // Some failures have no suggestion, and an unknown code gets the general failure message.
        assertNull(DigestError.Terminal("drm_protected").recoverySuggestion())
        assertEquals("Cloud processing failed on this file.", DigestError.Terminal("new_code").humanMessage())
        // The OCR message depends on whether the daily or the monthly quota ran out.
        assertEquals("You've used today's OCR pages", DigestError.OcrQuota(day = true).humanMessage())
        assertEquals("Not enough OCR pages left this month", DigestError.OcrQuota(day = false).humanMessage())
    }

    @Test
    fun `a download resumes from its partial file`() = runTest {
        val job = digested()
        val whole = client.downloadProduct(job, dir) {}.readBytes()
        // Leaves the first 100 bytes as the partial file that the download resumes from.
        File(dir, "$job.torvimex.part").writeBytes(whole.copyOf(100))
        val progress = ArrayList<DigestProgress>()
        val again = client.downloadProduct(job, dir) { progress += it }
        // The first progress already counts the 100 resumed bytes against the whole size, and the
        // finished file equals the full download.
        assertEquals(DigestProgress.Downloading(100, whole.size.toLong()), progress.first())
        assertTrue(whole.contentEquals(again.readBytes()))
    }

    /**
     * Runs the body against a MockWebServer that returns the given responses in order, with the
     * base URL property pointed at it.
     */
    private fun scripted(vararg answers: MockResponse, test: suspend (MockWebServer) -> Unit) = runTest {
        MockWebServer().use { server ->
            answers.forEach(server::enqueue)
            System.setProperty("torvimex.baseUrl", server.url("").toString().removeSuffix("/"))
            test(server)
        }
    }

    private fun json(status: Int, body: String) = MockResponse().setResponseCode(status).setBody(body)

    @Test
    fun `server refusals map to cloud failures`() = scripted(
        json(401, """{"code":"cloud_queue_full"}"""),
        json(413, "too large"),
        json(402, """{"code":"ocr_quota_month","pagesNeeded":120,"pagesRemaining":7,"resetsAt":"2027-01-01"}"""),
        json(409, "{}"),
        json(409, """{"code":"batch_sealed"}"""),
    ) {
        // A 401 is NotSignedIn whatever code it carries.
        assertThrows<DigestError.NotSignedIn> { client.registerBatch("b", 1) }
        // A 413 maps to FileTooLarge even with a body that is not JSON.
        assertThrows<DigestError.FileTooLarge> { client.registerBatch("b", 1) }
        val ocr = assertThrows<DigestError.OcrQuota> { client.registerBatch("b", 1) }
        // A 402 with ocr_quota_month is the monthly quota (day false), with pages and reset read
        // from the body.
        assertEquals(listOf<Any>(false, 120, 7, "2027-01-01"), listOf(ocr.day, ocr.pagesNeeded, ocr.pagesRemaining, ocr.resetsAt))
        // A 409 without a code is a hash mismatch, while a 409 with batch_sealed stays an
        // ApiException carrying that code.
        assertThrows<DigestError.HashMismatch> { client.registerBatch("b", 1) }
        assertEquals("batch_sealed", assertThrows<ApiException> { client.registerBatch("b", 1) }.code)
    }

    @Test
    fun `adopting the account's copy waits while it is not ready`() = scripted(
        json(404, """{"code":"account_original_not_ready"}"""),
        json(200, """{"id":"u9"}"""),
    ) { server ->
        assertEquals("u9", client.adoptAccountOriginal("ab", 3) {})
        // The not-ready answer is retried, so the id comes from the second request.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun `a resumed upload sends only the parts the service lacks`() = scripted() { server ->
        server.enqueue(json(200, """{"id":"u1","partSize":4,"partCount":3}"""))
        server.enqueue(json(200, """{"uploadedParts":[{"partNumber":1,"etag":"e1"},{"partNumber":3,"etag":"e3"}]}"""))
        server.enqueue(json(200, """{"parts":[{"partNumber":2,"url":"${server.url("/part/2")}"}]}"""))
        server.enqueue(MockResponse().setHeader("ETag", "e2"))
        server.enqueue(json(200, "{}"))
        // A 10-byte file in 4-byte parts makes three parts: 0123, 4567 and 89.
        assertEquals("u1", upload(file("ten.txt", "0123456789".toByteArray())))
        // Skips the create and listing requests.
        repeat(2) { server.takeRequest() }
        // Only part 2 is missing, so only its URL is requested.
        assertEquals("""{"partNumbers":[2]}""", server.takeRequest().body.readUtf8())
        val part = server.takeRequest()
        // Part 2 covers bytes 4 to 7 and is sent raw.
        assertEquals("4567" to "application/octet-stream", part.body.readUtf8() to part.getHeader("Content-Type"))
        // Completion lists all three parts in order, joining the new ETag with the two the service
        // already held.
        assertEquals(
            """{"parts":[{"partNumber":1,"etag":"e1"},{"partNumber":2,"etag":"e2"},{"partNumber":3,"etag":"e3"}]}""",
            server.takeRequest().body.readUtf8(),
        )
    }

    @Test
    fun `a package that fails its check twice is a hash mismatch`() = scripted(
        json(200, "RSG2 not a package"),
        json(200, "RSG2 not a package"),
    ) {
        // Both downloads fail the check, the second being a retry, and the client then gives up
        // with HashMismatch.
        assertThrows<DigestError.HashMismatch> { client.downloadProduct("j1", dir) {} }
        // No product file is left after the failure.
        assertFalse(File(dir, "j1.torvimex").exists())
    }
}
