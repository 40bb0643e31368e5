// Replacement for the app's backend, which cannot be reached here: a small HTTP server on loopback
// that the tests and the example start. It serves the endpoints the library calls, working each
// answer out from the request and keeping its state in memory. Sign-in is a stand-in (any
// non-empty bearer token is a signed-in user), and so is the answer to a question: it composes
// text from what the device sends back, it does not reason. The cloud import part is in Cloud.kt.
package stubs

import app.torvimex.android.core.appJson
import app.torvimex.android.core.discuss.DiscussRequest
import app.torvimex.android.core.discuss.DiscussToolQueryResult
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The server. [freeQuestions] is the unpaid user's question allowance, [partSize] the upload part
 * size, [toolWaitMillis] how long a stream waits for the device's tool result.
 */
class Backend(
    private val freeQuestions: Int = 20,
    partSize: Int = 5 * 1024 * 1024,
    private val toolWaitMillis: Long = 30_000,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val threads = Executors.newCachedThreadPool()
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val cloud = Cloud(partSize, baseUrl)

    private val questionsAsked = ConcurrentHashMap<String, Int>()
    private val streamedTurns = ConcurrentHashMap.newKeySet<String>()
    private val ratings = ConcurrentHashMap<String, String>()
    /** A waiting stream's callId → the hand-over for the answer text built from its result. */
    private val waiting = ConcurrentHashMap<String, SynchronousQueue<String>>()

    init {
        server.executor = threads
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                runCatching { exchange.reply(400, code("bad_request")) }
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    /** Points the library's base address setting at this server. */
    fun useAsBackend(): Backend = apply { System.setProperty("torvimex.baseUrl", baseUrl) }

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (!path.startsWith("/api/")) return cloud.storePart(exchange)
        val user = exchange.requestHeaders.getFirst("Authorization")
            ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
        if (user.isNullOrEmpty()) return exchange.reply(401, code("account_required"))
        val route = "${exchange.requestMethod} ${path.removePrefix("/api/")}"
        val text = exchange.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else appJson.parseToJsonElement(text).jsonObject
        when {
            route == "POST discuss" -> discuss(exchange, user, appJson.decodeFromString(DiscussRequest.serializer(), text))
            route == "POST discuss/tool-result" -> handOver(exchange, body) {
                val results = body["perQuery"]?.let { appJson.decodeFromJsonElement(ListOfResults, it) }
                val found = results?.firstOrNull { it.hits > 0 }?.result ?: body.text("result").takeIf { results == null }
                found?.lineSequence()?.firstOrNull { it.isNotBlank() }?.let { "The book says: ${it.trim()}" }
                    ?: "Nothing in the book matches the question."
            }
            route == "POST discuss/image-result" -> handOver(exchange, body) {
                val bytes = runCatching { Base64.getDecoder().decode(body.text("imageBase64")) }.getOrNull()
                    ?: return@handOver null
                "The picture is a ${body.text("mimeType")} image of ${bytes.size} bytes."
            }
            route == "POST discuss/title" ->
                exchange.reply(200, buildJsonObject { put("title", body.text("question").trim().lineSequence().first().take(24)) })
            route == "POST feedback" -> when {
                body.text("turnId") !in streamedTurns -> exchange.reply(404, code("unknown_turn"))
                body.text("rating") !in setOf("up", "down") -> exchange.reply(400, code("invalid_rating"))
                else -> { ratings[body.text("turnId")] = body.text("rating"); exchange.reply(200, body) }
            }
            route.startsWith("DELETE feedback/") ->
                if (ratings.remove(route.substringAfterLast('/')) == null) exchange.reply(404, code("no_feedback"))
                else exchange.reply(200, JsonObject(emptyMap()))
            path.startsWith("/api/cloud/") ->
                cloud.handle(exchange, route.replaceFirst("cloud/", ""), body)
            else -> exchange.reply(404, code("not_found"))
        }
    }

    private fun discuss(exchange: HttpExchange, user: String, request: DiscussRequest) {
        if (request.question.length > 4000) {
            return exchange.reply(400, buildJsonObject { put("error", "提问内容过长，请保持在 4000 字符以内") })
        }
        if ((questionsAsked[user] ?: 0) >= freeQuestions) {
            val midnight = LocalDate.now(ZoneOffset.UTC).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant()
            return exchange.reply(402, buildJsonObject {
                put("code", "quota_exhausted"); put("limit", freeQuestions); put("resetsAt", midnight.toString())
            })
        }
        questionsAsked.merge(user, 1, Int::plus)
        exchange.responseHeaders["Content-Type"] = "text/event-stream"
        exchange.sendResponseHeaders(200, 0)
        fun send(data: String) = exchange.responseBody.run { write("data: $data\n\n".toByteArray()); flush() }
        fun frame(key: String, value: JsonElement) = send(buildJsonObject { put(key, value) }.toString())
        val turnId = UUID.randomUUID().toString().also { streamedTurns += it }
        frame("meta", buildJsonObject { put("turnId", turnId); put("sourceTag", "book") })
        frame("progress", buildJsonObject { put("kind", "thinking") })
        val answer = if (request.supportsToolRoundtrip == true) {
            val callId = UUID.randomUUID().toString()
            val handOver = SynchronousQueue<String>().also { waiting[callId] = it }
            val queries = request.question.split(Regex("[?？.。!！\\n]+")).map { it.trim() }.filter { it.isNotEmpty() }
            frame("toolRequest", buildJsonObject {
                put("callId", callId); put("name", "search_book")
                put("queries", JsonArray(queries.map { JsonPrimitive(it) }))
            })
            handOver.poll(toolWaitMillis, TimeUnit.MILLISECONDS).also { waiting.remove(callId) }
                ?: return frame("error", JsonPrimitive("The book search did not come back in time."))
        } else {
            "I can answer only from what the book search finds."
        }
        answer.split(" ").forEachIndexed { i, word ->
            frame("token", JsonPrimitive(if (i == 0) word else " $word"))
        }
        send("[DONE]")
    }

    /** Hands the answer that [compose] builds to the stream waiting on the body's callId. */
    private fun handOver(exchange: HttpExchange, body: JsonObject, compose: () -> String?) {
        val stream = waiting[body.text("callId")] ?: return exchange.reply(404, code("unknown_call"))
        val answer = compose() ?: return exchange.reply(400, code("invalid_image"))
        if (stream.offer(answer, toolWaitMillis, TimeUnit.MILLISECONDS)) exchange.reply(200, JsonObject(emptyMap()))
        else exchange.reply(404, code("unknown_call"))
    }

    private companion object {
        val ListOfResults = kotlinx.serialization.builtins.ListSerializer(DiscussToolQueryResult.serializer())
    }
}

internal fun code(value: String) = buildJsonObject { put("code", value) }

internal fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

internal fun JsonObject.numbers(key: String): List<Long> =
    this[key]?.jsonArray?.map { it.jsonPrimitive.content.toLong() }.orEmpty()

internal fun HttpExchange.reply(status: Int, body: JsonElement) =
    reply(status, body.toString().toByteArray(), "application/json")

internal fun HttpExchange.reply(status: Int, bytes: ByteArray, type: String) {
    responseHeaders["Content-Type"] = type
    sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.write(bytes)
}
