/*
 * Drives DiscussClient against the local Backend, set to two free questions and a three-second
 * wait for tool results, and in one test against a MockWebServer script. A streamed answer is a
 * flow of events such as Meta, Progress, Tool and Token. Each Tool event is answered from inside
 * onEach while the stream is still open, by searching two units or sending an image. Answers are
 * read back by joining the Token texts.
 */
package app.torvimex.android.core.discuss

import app.torvimex.android.core.library.Unit as BookUnit
import app.torvimex.android.core.net.ApiException
import java.util.Base64
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.Backend

class DiscussClientTest {
    private val backend = Backend(freeQuestions = 2, toolWaitMillis = 3_000).useAsBackend()
    private val client = DiscussClient { "reader" }
    private val units = listOf(
        BookUnit("u1", chapterId = "c1", order = 0, kind = "para", text = "Ships pass the rock at night."),
        BookUnit("u2", chapterId = "c1", order = 1, kind = "para", text = "The keeper was named Mara."),
    )

    @AfterEach
    fun stop() = backend.close()

    private fun ask(question: String, tool: Boolean = true) =
        DiscussRequest("b1", anchor = DiscussAnchor(), question = question, supportsToolRoundtrip = tool)

    private fun answer(events: List<DiscussEvent>) = events.filterIsInstance<DiscussEvent.Token>().joinToString("") { it.text }

    @Test
    fun `a question is answered from the device's search of the book`() = runBlocking {
        val events = client.stream(ask("Who was the keeper?")).onEach { event ->
            if (event is DiscussEvent.Tool) {
                // Each query's snippets go back joined by newlines with their hit count, and the
                // merged text is left empty.
                val (_, perQuery) = LocalBookSearch.retrieveUnitHitsMulti(units, event.request.queries!!, LocalBookSearch.SEARCH_TOP_K_PER_QUERY)
                val results = perQuery.map { q -> DiscussToolQueryResult(q.query, q.hits.joinToString("\n") { it.snippet }, q.hits.size) }
                client.sendToolResult(event.request.callId, "", results, false)
            }
        }.toList()
        // There is exactly one tool request, named search_book, and the stream opens with Meta
        // followed by Progress.
        assertEquals("search_book", events.filterIsInstance<DiscussEvent.Tool>().single().request.name)
        assertTrue(events.first() is DiscussEvent.Meta && events[1] is DiscussEvent.Progress)
        // The answer quotes u2, the unit that holds "keeper".
        assertEquals("The book says: The keeper was named Mara.", answer(events))
    }

    @Test
    fun `a picked image is sent back for the tool request`() = runBlocking {
        val events = client.stream(ask("What is on this page?")).onEach { event ->
            if (event is DiscussEvent.Tool) client.sendImageResult(event.request.callId, Base64.getEncoder().encodeToString(ByteArray(5)), "image/png")
        }.toList()
        assertEquals("The picture is a image/png image of 5 bytes.", answer(events))
        // A call id the server is not waiting on is refused with 404.
        assertEquals(404, assertThrows<ApiException> { client.sendImageResult("gone", "AA==", "image/png") }.status)
    }

    @Test
    fun `a discussion gets a title`() = runBlocking {
        // The title is the question's first line.
        assertEquals("Who was the keeper?", client.generateTitle("Who was the keeper?\nAnd why?", "Rock", null))
    }

    @Test
    fun `an answer is rated and the rating withdrawn`() = runBlocking {
        // Without tool round-trips there is nothing to answer, and the single Meta event carries
        // the turn id that feedback is keyed on.
        val turnId = client.stream(ask("Hello?", tool = false)).toList().filterIsInstance<DiscussEvent.Meta>().single().meta.turnId!!
        client.sendFeedback(turnId, "b1", "up", "answer", listOf("clear"))
        client.deleteFeedback(turnId)
        // A second withdrawal fails with 404, and the rating "meh" is refused with 400.
        assertEquals(404, assertThrows<ApiException> { client.deleteFeedback(turnId) }.status)
        assertEquals(400, assertThrows<ApiException> { client.sendFeedback(turnId, "b1", "meh", null) }.status)
    }

    @Test
    fun `refusals, a lost tool result and a missing sign-in end the stream as the server says`() = runBlocking {
        // A 4,001-character question is refused by an exception before any event arrives.
        assertEquals(
            "Your question is too long. Keep it within 4,000 characters.",
            assertThrows<ApiException> { client.stream(ask("x".repeat(4001))).toList() }.userMessage,
        )
        val unanswered = client.stream(ask("Where?")).toList()
        // No one answers the tool request, so after the three-second wait the stream ends with an
        // Error event instead of throwing.
        assertEquals("The book search did not come back in time.", (unanswered.last() as DiscussEvent.Error).message)
        client.stream(ask("Why?", tool = false)).toList()
        // The refused long question did not count. "Where?" and "Why?" use both free questions, so
        // the third fails with a limit of 2.
        assertEquals(2, assertThrows<QuotaExhaustedException> { client.stream(ask("More?")).toList() }.limit)
        // A token provider that returns null is treated as signed out.
        val signedOut = assertThrows<ApiException> { DiscussClient { null }.stream(ask("Who?")).toList() }
        assertEquals("Please sign in to continue.", signedOut.userMessage)
    }

    @Test
    fun `a stream that stops before DONE is incomplete, and a bad frame is skipped`() = runBlocking {
        MockWebServer().use { server ->
            System.setProperty("torvimex.baseUrl", server.url("").toString().removeSuffix("/"))
            // This body has a token but no [DONE] frame, so the stream throws
            // StreamIncompleteException when the body ends.
            server.enqueue(MockResponse().setBody("data: {\"token\":\"Hi\"}\n\n"))
            // The comment line and the unparsable frame are skipped; the token is kept, and [DONE]
            // ends the stream normally.
            server.enqueue(MockResponse().setBody(": hi\ndata: {broken\n\ndata: {\"token\":\"Hi\"}\n\ndata: [DONE]\n\n"))
            assertThrows<StreamIncompleteException> { client.stream(ask("Hi?")).toList() }
            assertEquals(listOf(DiscussEvent.Token("Hi")), client.stream(ask("Hi?")).toList())
        }
    }
}
