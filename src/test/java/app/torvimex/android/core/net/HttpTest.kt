/*
 * Tests Http against local servers: the Backend stub for JSON calls, bearer tokens and the 401
 * path, and a MockWebServer for the device stamp and non-JSON error bodies. Each test sets the
 * torvimex.baseUrl property before calling Http, and deviceStamp is a shared global, so reset
 * clears it after every test to keep one test's hook out of the next.
 */
package app.torvimex.android.core.net

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.Backend

class HttpTest {
    @AfterEach
    fun reset() {
        deviceStamp = null
    }

    @Test
    fun `the JSON API is called with the user's token, and a 401 ends the session`() = runBlocking {
        Backend().useAsBackend().use {
            // Backend answers with the question's first line cut to 24 characters, so "Why the
            // sea?" comes back whole.
            val title = Http.post("/api/discuss/title", "reader", buildJsonObject { put("question", "Why the sea?") })
            assertEquals("""{"title":"Why the sea?"}""", title)

            // UNDISPATCHED subscribes to SessionEvents.unauthorized before the failing call below
            // runs, so the signal that call triggers is not missed.
            val signal = async(start = CoroutineStart.UNDISPATCHED) { SessionEvents.unauthorized.first() }
            // A null token sends no bearer, so Backend answers 401 with the code account_required.
            val e = assertThrows<ApiException> { Http.get("/api/cloud/uploads/u1", null) }
            assertEquals(401 to "account_required", e.status to e.code)
            assertEquals("Please sign in to continue.", e.userMessage)
            withTimeout(5_000) { signal.await() }
        }
    }

    @Test
    fun `the device stamp goes only to the backend, and an error body that is not JSON keeps no code`() = runBlocking {
        MockWebServer().use { server ->
            System.setProperty("torvimex.baseUrl", server.url("").toString().removeSuffix("/"))
            deviceStamp = { it.header("X-Device", "d1") }
            server.enqueue(MockResponse().setBody("{}"))
            // Answers go out in order: the PUT gets {}, and the DELETE gets the 503 HTML page.
            server.enqueue(MockResponse().setResponseCode(503).setBody("<html>down</html>"))
            Http.put("/api/sync/x", "t", buildJsonObject { })
            val sent = server.takeRequest()
            assertEquals("PUT" to "Bearer t", sent.method to sent.getHeader("Authorization"))
            assertEquals("d1", sent.getHeader("X-Device"))
            // A full URL off the base address gets no X-Device header, even while the hook is set.
            assertNull(Http.request("https://cdn.example/file", null).build().header("X-Device"))

            val e = assertThrows<ApiException> { Http.delete("/api/x", "t") }
            // The HTML body is not JSON, so code stays null and the raw text is kept in body.
            assertEquals(Triple(503, null, "<html>down</html>"), Triple(e.status, e.code, e.body))
            assertEquals("The server returned an error (503). Please try again.", e.userMessage)
        }
    }
}
