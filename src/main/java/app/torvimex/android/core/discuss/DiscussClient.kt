package app.torvimex.android.core.discuss

import app.torvimex.android.core.L
import app.torvimex.android.core.appJson
import app.torvimex.android.core.net.ApiException
import app.torvimex.android.core.net.Http
import app.torvimex.android.core.net.SessionEvents
import java.io.IOException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Server-side discussion client. Talks to `/api/discuss` with a Bearer token.
 *
 * Streams the discussion as Server-Sent Events via OkHttp + callbackFlow. Each `data:`
 * frame is a JSON object; `data: [DONE]` terminates. If the stream ends without a
 * terminator and without an error, surfaces as [StreamIncompleteException].
 */
class DiscussClient(private val tokenProvider: () -> String?) {

    /**
     * Stream the model's reply as typed events: meta, token…, [tool], progress, error, [DONE].
     */
    fun stream(request: DiscussRequest): Flow<DiscussEvent> = callbackFlow {
        val httpRequest = Http.request("/api/discuss", tokenProvider())
            .header("Accept", "text/event-stream")
            .post(Http.jsonBody(appJson.encodeToString(DiscussRequest.serializer(), request)))
            .build()

        // Use the dedicated streaming client for this long-lived connection. The child below
        // cancels the call as soon as the collector cancels, even while a read blocks on it.
        val call = Http.streaming.newCall(httpRequest)
        val canceller = launch(start = CoroutineStart.UNDISPATCHED) {
            try { awaitCancellation() } finally { call.cancel() }
        }
        // This call blocks, and flowOn(Dispatchers.IO) keeps it off the collector's dispatcher. A
        // call that fails because the collector cancelled it ends as that cancellation, here and
        // in the reads below.
        val response = try { call.execute() } catch (e: IOException) { ensureActive(); throw e }
        if (!response.isSuccessful) {
            val errText = response.body?.string().orEmpty()
            response.close()
            // Error bodies that are not a JSON object give null here, so code stays null and the
            // raw text goes into ApiException.
            val parsed = runCatching { appJson.parseToJsonElement(errText) as? JsonObject }.getOrNull()
            // Prefers the "code" field and falls back to "error".
            val code = parsed?.get("code")?.jsonPrimitive?.content ?: parsed?.get("error")?.jsonPrimitive?.content
            if (response.code == 402 && code == "quota_exhausted") {
                // A missing limit becomes 0 and a missing resetsAt becomes "".
                val limit = parsed?.get("limit")?.jsonPrimitive?.int ?: 0
                val resetsAt = parsed?.get("resetsAt")?.jsonPrimitive?.content.orEmpty()
                throw QuotaExhaustedException(limit, resetsAt)
            }
            // The session is signalled before the exception is thrown, so it still fires if the
            // caller drops the error.
            if (response.code == 401) SessionEvents.signalUnauthorized()
            throw ApiException(response.code, code, errText)
        }

        var sawDone = false
        var sawError = false
        // use closes the source on every exit path, including the exceptions thrown below.
        response.body!!.source().use { source ->
            while (isActive) {
                // A null line means the body has ended, which leaves the loop before any [DONE].
                val raw = try { source.readUtf8Line() } catch (e: IOException) { ensureActive(); throw e } ?: break
                val line = raw.trim()
                // Only `data:` lines carry payloads; ignore comments / retry / event lines.
                if (!line.startsWith("data:")) continue
                // For example, "data: {"token":"a"}" gives the payload {"token":"a"}.
                val payload = line.removePrefix("data:").trim()
                if (payload == "[DONE]") { sawDone = true; break }
                // Frames that fail to decode are skipped without ending the stream.
                val frame = runCatching {
                    appJson.decodeFromString(DiscussSSEFrame.serializer(), payload)
                }.getOrNull() ?: continue
                // If a frame carries several fields, the first match wins: error, then meta,
                // token, toolRequest, progress.
                val evt = when {
                    // An error frame counts as a proper end, so a stream that stops after it is
                    // not treated as incomplete.
                    frame.error != null -> { sawError = true; DiscussEvent.Error(frame.error) }
                    frame.meta != null -> DiscussEvent.Meta(frame.meta)
                    frame.token != null -> DiscussEvent.Token(frame.token)
                    frame.toolRequest != null -> DiscussEvent.Tool(frame.toolRequest)
                    frame.progress != null -> DiscussEvent.Progress(frame.progress)
                    else -> null
                }
                if (evt != null) send(evt)
            }
        }
        // A collector that cancels also ends the loop without [DONE], so isActive keeps that case
        // from being reported as StreamIncompleteException.
        if (!sawDone && !sawError && isActive) {
            throw StreamIncompleteException()
        }
        // Closing the channel first lets awaitClose return at once; callbackFlow requires
        // awaitClose, and its block ends the child, which runs call.cancel(), when the flow ends.
        close()
        awaitClose { canceller.cancel() }
    }.flowOn(Dispatchers.IO)

    @Serializable
    private data class TitleResponse(val title: String)

    /** Send a device-built per-network grouped transcript back (tool-result turn 2). */
    suspend fun sendToolResult(
        callId: String,
        result: String,
        perQuery: List<DiscussToolQueryResult>?,
        timedOut: Boolean?,
    ) {
        Http.post(
            "/api/discuss/tool-result", tokenProvider(),
            buildJsonObject {
                put("callId", callId)
                put("result", result)
                // A null perQuery leaves the key out, while an empty list sends [].
                if (perQuery != null) put("perQuery", buildJsonArray {
                    perQuery.forEach { add(appJson.encodeToJsonElement(DiscussToolQueryResult.serializer(), it)) }
                })
                if (timedOut != null) put("timedOut", timedOut)
            },
        )
    }

    /** Send the picked image's bytes (Base64) back (tool-result turn 2). */
    suspend fun sendImageResult(callId: String, base64: String, mimeType: String) {
        Http.post(
            "/api/discuss/image-result", tokenProvider(),
            buildJsonObject {
                put("callId", callId)
                put("imageBase64", base64)
                put("mimeType", mimeType)
            },
        )
    }

    /** Generate a short title for a discussion. */
    suspend fun generateTitle(question: String, bookTitle: String?, chapterTitle: String?): String? {
        val text = Http.post(
            "/api/discuss/title", tokenProvider(),
            buildJsonObject {
                put("question", question)
                bookTitle?.let { put("bookTitle", it) }
                chapterTitle?.let { put("chapterTitle", it) }
            },
        )
        // Decoding throws if the response has no title.
        return appJson.decodeFromString(TitleResponse.serializer(), text).title
    }

    /** Record feedback for one answer turn. */
    suspend fun sendFeedback(
        turnId: String,
        bookId: String,
        rating: String,
        answerSnapshot: String?,
        reasons: List<String> = emptyList(),
        comment: String = "",
    ) {
        Http.post(
            "/api/feedback", tokenProvider(),
            buildJsonObject {
                put("turnId", turnId)
                put("bookId", bookId)
                put("rating", rating)
                if (answerSnapshot != null) put("answerSnapshot", answerSnapshot)
                // reasons is always sent, as [] when empty.
                put(
                    "reasons",
                    JsonArray(reasons.map { JsonPrimitive(it) }),
                )
                put("comment", comment)
            },
        )
    }

    /** Withdraw feedback (DELETE /api/feedback/:turnId). */
    suspend fun deleteFeedback(turnId: String) {
        Http.delete("/api/feedback/" + turnId, tokenProvider())
    }

    fun token(): String? = tokenProvider()

    companion object {
        /** Localized message shown when the engine can't be reached. */
        fun connectMessage(): String = L("Failed to connect to the engine. Please check your network and try again.")
    }
}
