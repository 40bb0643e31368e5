/*
 * Checks the library core against one small book decoded from JSON: content rules, phrase search
 * in the reader, device search with tokenizing, BM25 ranking and snippets, and the sync queue. The
 * fixture has a head unit, an English paragraph naming "harbour" twice and a Chinese paragraph in
 * a second chapter, so each search can show which unit a query lands on. The sync test drives one
 * SyncState through enqueueing, a save and reload, and the server's acknowledgements, in that
 * order.
 */
package app.torvimex.android.core

import app.torvimex.android.core.discuss.BookChunk
import app.torvimex.android.core.discuss.LocalBookSearch
import app.torvimex.android.core.discuss.parseInstant
import app.torvimex.android.core.library.BookContent
import app.torvimex.android.core.library.FormatGroup
import app.torvimex.android.core.library.Unit as BookUnit
import app.torvimex.android.core.reader.ReaderSearchHit
import app.torvimex.android.core.reader.readerSearchHits
import app.torvimex.android.core.reader.searchOffsets
import app.torvimex.android.core.sync.MutationResponse
import app.torvimex.android.core.sync.SyncEntity
import app.torvimex.android.core.sync.SyncState
import java.time.Instant
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LibraryTest {
    private val content = appJson.decodeFromString(
        BookContent.serializer(),
        """{"book":{"id":"b1","title":"Harbour","format":"txt","shelf":"x"},
            "chapters":[{"id":"c1","title":"One","order":0},{"id":"c2","title":"Two","order":1}],
            "units":[{"uid":"u1","chapterId":"c1","order":0,"kind":"head","text":"The Harbour"},
                     {"uid":"u2","chapterId":"c1","order":1,"kind":"para","text":"Boats leave the harbour at dawn. The harbour master waves."},
                     {"uid":"u3","chapterId":"c2","order":2,"kind":"para","text":"红楼梦里的大观园在港口旁边。"}]}""",
    )

    @Test
    fun `a book's content and the shelf's rules are read`() {
        assertEquals(listOf("One", "Two"), content.chapters.map { it.title })
        // Only the unit of kind "head" counts as a head.
        assertEquals(listOf(true, false, false), content.units.map { it.isHead })
        assertFalse(content.book.isPdf)
        // isPdf follows renderMode as well as format: a txt book copied with renderMode "pdf"
        // reports true.
        assertTrue(content.book.copy(renderMode = "pdf").isPdf)
        // Format groups match extensions regardless of case.
        assertTrue(FormatGroup.Word.matches("DOCX"))
        assertFalse(FormatGroup.Epub.matches("pdf"))
        // An ISO-8601 instant one minute after the epoch parses to epoch second 60, and text that
        // is not an instant parses to null.
        assertEquals(Instant.ofEpochSecond(60), parseInstant("1970-01-01T00:01:00Z"))
        assertNull(parseInstant("yesterday"))
    }

    @Test
    fun `a phrase is found in the open book, overlapping and ignoring case`() {
        // Hits are (unit index, start, end exclusive): "Harbour" spans 4 to 11 in the head and 16
        // to 23 and 37 to 44 in the paragraph; the uppercase query matches both cases, and the
        // Chinese unit has no hit.
        assertEquals(
            listOf(ReaderSearchHit(0, 4, 11), ReaderSearchHit(1, 16, 23), ReaderSearchHit(1, 37, 44)),
            readerSearchHits(content, "HARBOUR"),
        )
        // The search resumes one character after each match's start, so "aa" in "aaa" is found at
        // 0 and 1; an empty needle finds nothing rather than every position.
        assertEquals(listOf(0, 1), searchOffsets("aaa", "aa"))
        assertEquals(emptyList<Int>(), searchOffsets("aaa", ""))
    }

    @Test
    fun `the device search finds units by words and CJK bigrams and merges queries by unit`() {
        // A CJK run is kept whole and then split into its overlapping pairs, Latin words are
        // lowercased, and the full-width comma and "!" are dropped.
        assertEquals(listOf("红楼梦", "红楼", "楼梦", "harbour"), LocalBookSearch.tokenize("红楼梦，Harbour!"))
        val (merged, perQuery) = LocalBookSearch.retrieveUnitHitsMulti(content.units, listOf("大观园", "harbour master"), 8)
        // The merged list comes out in the book's order, u1 u2 u3, while each query keeps its own
        // ranking; u2 holds both words of the second query and u1 only one, so u2 ranks first.
        assertEquals(listOf("u1", "u2", "u3"), merged.map { it.uid })
        assertEquals(listOf(listOf("u3"), listOf("u2", "u1")), perQuery.map { q -> q.hits.map { it.uid } })
        // With chapter c1 passed, only u3 from c2 comes back, though u1 and u2 also contain
        // "harbour".
        assertEquals(listOf("u3"), LocalBookSearch.retrieveUnitHits(content.units, "harbour 港口", "c1", 8).map { it.uid })
        // A query of a lone letter and punctuation yields no hits.
        assertEquals(emptyList<LocalBookSearch.UnitHit>(), LocalBookSearch.retrieveUnitHits(content.units, "a !", null, 8))
    }

    @Test
    fun `chunks are ranked with BM25 and cut around the first match`() {
        val chunks = listOf(
            BookChunk("k1", 1, "the sea and the sky"),
            BookChunk("k2", 2, "lighthouse lighthouse keeper"),
            BookChunk("k3", 3, "a keeper of sheep"),
        )
        // k2 holds both terms, with "lighthouse" twice, and k3 only "keeper", so k2 ranks first;
        // k1 has neither and stays out of the top two.
        val found = LocalBookSearch.BM25(chunks).search(listOf("lighthouse", "keeper"), 2)
        assertEquals(listOf("k2", "k3"), found.map { it.first.uid })
        // The match lies near the end, so the cut reaches the end of the text and a leading
        // ellipsis marks what was dropped before it.
        assertEquals("…67890", LocalBookSearch.snippetAround("1234567890", listOf("9"), 9))
        // With no match the snippet starts at the beginning, cut to the five requested characters
        // with no ellipsis.
        assertEquals("12345", LocalBookSearch.snippetAround("1234567890", listOf("x"), 5))
    }

    /**
     * Note n1 of book b1 at the given revision, with payload {"text": text} and an optional
     * deletion time.
     */
    private fun note(revision: Int, text: String, deletedAt: String? = null) =
        SyncEntity("note", "n1", "b1", revision, buildJsonObject { put("text", text) }, deletedAt)

    @Test
    fun `local changes are queued for sync and the server's answers applied`() {
        val state = SyncState()
        // The server's copy at revision 3 becomes the known entity; the operation id "none"
        // matches nothing pending.
        state.acknowledge("none", note(3, "a"))
        // An upsert whose payload equals the known copy queues nothing.
        state.enqueue("note", "n1", "b1", "upsert", note(0, "a").payload)
        assertTrue(state.pending.isEmpty())
        state.enqueue("note", "n1", "b1", "upsert", note(0, "b").payload)
        state.enqueue("note", "n1", "b1", "upsert", note(0, "b").payload)
        state.enqueue("note", "n1", "b1", "delete", null)
        state.enqueue("note", "n1", "b1", "upsert", note(0, "c").payload)
        // The two equal upserts of "b" fold into one, and the delete is queued after it. The
        // upsert of "c" is dropped because no standing book b1 is known yet. Both operations carry
        // base revision 3, the known copy's.
        assertEquals(listOf("upsert" to 3, "delete" to 3), state.pending.map { it.action to it.baseRevision })

        // Round-trips the state through appJson as a save and reload would; pending operations
        // keep their ids.
        val saved = appJson.decodeFromString(SyncState.serializer(), appJson.encodeToString(SyncState.serializer(), state))
        assertEquals(state.pending.map { it.operationId }, saved.pending.map { it.operationId })
        val answer = appJson.decodeFromString(
            MutationResponse.serializer(),
            """{"results":[{"operationId":"${saved.pending[1].operationId}","status":"applied","entity":
                {"kind":"note","id":"n1","revision":5,"payload":{"text":"b"},"deletedAt":"2026-01-01T00:00:00Z"}}]}""",
        )
        // The delete is answered first, bringing revision 5 and a deletion time.
        answer.results.forEach { saved.acknowledge(it.operationId, it.entity) }
        // The upsert's late answer carries revision 4, below the stored 5. It clears the operation
        // but does not replace the entity.
        saved.acknowledge(saved.pending[0].operationId, note(4, "late"))
        assertTrue(saved.pending.isEmpty())
        // Entities are keyed "kind:id".
        assertEquals(5, saved.entities.getValue("note:n1").revision)

        // A deleted entity is not upserted again, unless it is a child of a book that still stands.
        saved.enqueue("note", "n1", "b1", "upsert", JsonPrimitive("d"))
        assertTrue(saved.pending.isEmpty())
        // Once book b1 is known at revision 1, the deleted bookmark of that book may be upserted
        // again, queued against its revision 2.
        saved.acknowledge("x", SyncEntity("book", "b1", null, 1))
        saved.acknowledge("y", SyncEntity("bookmark", "m1", "b1", 2, deletedAt = "2026-01-01T00:00:00Z"))
        saved.enqueue("bookmark", "m1", "b1", "upsert", JsonPrimitive("back"))
        assertEquals(listOf("bookmark:m1" to 2), saved.pending.map { it.key to it.baseRevision })
    }
}
