// The library's example: import a text file through the cloud, then ask a question about it.
// It starts the backend's replacement from stubs/ and points the library at it.
package example

import app.torvimex.android.core.L10n
import app.torvimex.android.core.appJson
import app.torvimex.android.core.discuss.DiscussAnchor
import app.torvimex.android.core.discuss.DiscussClient
import app.torvimex.android.core.discuss.DiscussEvent
import app.torvimex.android.core.discuss.DiscussRequest
import app.torvimex.android.core.discuss.DiscussToolQueryResult
import app.torvimex.android.core.discuss.LocalBookSearch
import app.torvimex.android.core.imports.DigestClient
import app.torvimex.android.core.imports.DigestError
import app.torvimex.android.core.imports.Rsg
import app.torvimex.android.core.imports.humanMessage
import app.torvimex.android.core.imports.recoverySuggestion
import app.torvimex.android.core.library.BookContent
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.runBlocking
import stubs.Backend

/**
 * Imports a UTF-8 text file through the cloud, then streams an answer to a question about it.
 * Everything runs against the local Backend that useAsBackend points the library at, and use
 * closes it on every exit from the block. With fewer than two arguments it only prints the usage
 * line.
 */
fun main(args: Array<String>) = runBlocking {
    if (args.size < 2) return@runBlocking println("usage: Example <UTF-8 text file> <question>")
    val file = File(args[0])
    val question = args[1]
    Backend().useAsBackend().use {
        // With no override, the language comes from the system locale tag, and L10n.apiLanguage()
        // reads that choice for the request.
        L10n.select(null, Locale.getDefault().toLanguageTag())
        // The backend's sign-in stand-in takes any non-empty token as a signed-in user.
        val token = { "example-user" }
        val cloud = DigestClient(token)
        val scratch = Files.createTempDirectory("torvimex-example").toFile()
        val content = try {
            // Lowercase hex of the whole file's SHA-256, two digits per byte, so 32 bytes become
            // 64 characters.
            val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
            // A null result means the account holds no original with this hash and length, and
            // only then is the file uploaded; either way the result is an upload id.
            val uploadId = cloud.adoptAccountOriginal(sha256, file.length(), ::println)
                ?: cloud.directUpload(file, file.name, sha256, file.length(), "text/plain", ::println)
            val jobId = cloud.createJob(uploadId, null, ::println)
            // Returns once the job is done, with preview off; a failed job surfaces as the
            // DigestError caught below.
            cloud.poll(jobId, false, {}, scratch, ::println)
            val product = cloud.downloadProduct(jobId, scratch, ::println)
            // getValue throws if the unpacked package holds no book.json.
            val files = Rsg.unpack(product, File(scratch, "book"))
            appJson.decodeFromString(BookContent.serializer(), files.getValue("book.json").readText())
        } catch (e: DigestError) {
            println(e.humanMessage())
            e.recoverySuggestion()?.let(::println)
            // Leaving use rather than main still closes the backend.
            return@use
        }

        val discuss = DiscussClient(token)
        val request = DiscussRequest(
            bookId = content.book.id,
            anchor = DiscussAnchor(),
            question = question,
            responseLanguage = L10n.apiLanguage(),
            bookTitle = content.book.title,
        )
        // Each Tool event is answered with a device-side search of the imported units before the
        // stream goes on.
        discuss.stream(request).collect { event ->
            when (event) {
                is DiscussEvent.Token -> print(event.text)
                is DiscussEvent.Error -> println(event.message)
                is DiscussEvent.Tool -> {
                    // A request carries either a list of queries or one query; with neither, the
                    // list is empty.
                    val queries = event.request.queries ?: listOfNotNull(event.request.query)
                    val (hits, perQuery) = LocalBookSearch.retrieveUnitHitsMulti(content.units, queries, LocalBookSearch.SEARCH_TOP_K_PER_QUERY)
                    // The first string joins every merged snippet with newlines, and each
                    // per-query result carries its own snippets and hit count.
                    discuss.sendToolResult(
                        event.request.callId,
                        hits.joinToString("\n") { it.snippet },
                        perQuery.map { q -> DiscussToolQueryResult(q.query, q.hits.joinToString("\n") { it.snippet }, q.hits.size) },
                        false,
                    )
                }
                else -> Unit
            }
        }
        println()
        println(discuss.generateTitle(question, content.book.title, null))
    }
}
