package app.torvimex.android.core.discuss

import app.torvimex.android.core.library.Unit
import kotlin.math.ln

/**
 * Local keyword search over book units (English words + CJK bigrams), plus a chunk-level BM25 index
 * built on the same token/snippet primitives.
 */
object LocalBookSearch {

    // ═══ 检索 ═══

    /** 每条 query 的检索 topK。 */
    const val SEARCH_TOP_K_PER_QUERY = 8

    private val latinToken = Regex("[a-z0-9]{2,}")
    private val cjkRun = Regex("[\\u4E00-\\u9FA5]{2,}")
    /**
     * \p{Punct} covers only ASCII punctuation; \p{IsPunctuation} adds Unicode marks such as "，"
     * and "。".
     */
    private val separators = Regex("[\\s\\p{Punct}\\p{IsPunctuation}]+")

    /**
     * Split on whitespace/punctuation, then emit lowercase English words (len≥2), whole CJK runs of ≤4 chars
     * and CJK bigrams. Whole runs come first; duplicates are dropped case-insensitively, at most 24 terms.
     */
    fun tokenize(q: String): List<String> {
        val exact = ArrayList<String>()
        val other = ArrayList<String>()
        q.split(separators)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .forEach { sub ->
                latinToken.findAll(sub.lowercase()).forEach { other.add(it.value) }
                for (m in cjkRun.findAll(sub)) {
                    val run = m.value
                    if (run.length <= 4) exact.add(run)
                    // cjkRun guarantees length ≥ 2, so this range is never empty; "红楼梦" gives "红楼"
                    // and "楼梦".
                    for (i in 0..run.length - 2) other.add(run.substring(i, i + 2))
                }
            }
        // Whole runs go first so the cap of 24 drops bigrams and words before them.
        return (exact + other).distinctBy { it.lowercase() }.take(24)
    }

    /** Document-side tokens: lowercase English words (len≥2) followed by CJK bigrams (no whole runs). */
    fun tokenizeDoc(text: String): List<String> {
        // No whole CJK runs are added here, so query terms longer than two CJK chars never appear
        // in tf and score nothing in BM25.
        val out = latinToken.findAll(text.lowercase()).map { it.value }.toMutableList()
        for (m in cjkRun.findAll(text)) {
            val run = m.value
            for (i in 0..run.length - 2) out.add(run.substring(i, i + 2))
        }
        return out
    }

    /**
     * Retrieve hits across units whose text contains any term. Returns hits (uid + snippet + unit order)
     * sorted by score descending, capped at topK.
     */
    fun retrieveUnitHits(
        units: List<Unit>,
        query: String,
        excludeChapterId: String?,
        topK: Int,
    ): List<UnitHit> {
        val terms = tokenize(query)
        if (terms.isEmpty()) return emptyList()
        // If a uid repeats, the last index wins.
        val orderByUid = units.withIndex().associate { it.value.uid to it.index }
        return score(units, terms, excludeChapterId).take(topK).map {
            UnitHit(it.first.uid, snippetAround(it.first.text, terms, 200), orderByUid[it.first.uid] ?: 0)
        }
    }

    /** unit 级检索命中。 */
    data class UnitHit(val uid: String, val snippet: String, val order: Int)

    /** 每条子问句各自的命中。 */
    data class QueryResult(
        val query: String,
        val hits: List<UnitHit>,
    )

    private fun score(units: List<Unit>, terms: List<String>, excludeChapterId: String?): List<Pair<Unit, Int>> {
        val scored = ArrayList<Pair<Unit, Int>>()
        for (u in units) {
            if (excludeChapterId != null && u.chapterId == excludeChapterId) continue
            val text = u.text.lowercase()
            var hits = 0
            for (t in terms) {
                var idx = 0
                while (true) {
                    // Plain substring count without overlap, so a Latin term also matches inside
                    // longer words.
                    val pos = text.indexOf(t, idx)
                    if (pos < 0) break
                    hits++
                    idx = pos + t.length
                }
            }
            if (hits > 0) scored.add(u to hits)
        }
        /**
         * The sort is stable, so units with equal counts keep their input order.
         */
        return scored.sortedByDescending { it.second }
    }

    /**
     * 多查询融合检索：每条子问句各自取回，再用 uid 去重合并。返回 (去重后按 order 排序的合并命中, 逐句命中)。
     */
    fun retrieveUnitHitsMulti(
        units: List<Unit>,
        queries: List<String>,
        topK: Int,
    ): Pair<List<UnitHit>, List<QueryResult>> {
        val perQuery = queries.map {
            QueryResult(it, retrieveUnitHits(units, it, null, topK))
        }
        // uid 去重：同一 uid 以最后一次命中为准
        val merged = LinkedHashMap<String, UnitHit>()
        // A uid hit by several queries keeps the snippet from the last one; its order is the same
        // either way.
        for (r in perQuery) for (h in r.hits) merged[h.uid] = h
        return merged.values.sortedBy { it.order } to perQuery
    }

    // ═══ BM25 ═══

    /** Chunk-level BM25 index. */
    class BM25(chunks: List<BookChunk>) {
        private class Doc(val chunk: BookChunk, val tf: Map<String, Int>, val length: Double)

        private val df = HashMap<String, Int>()
        private val docs: List<Doc>
        private val avgdl: Double

        init {
            var totalLen = 0.0
            docs = chunks.map { c ->
                val tokens = tokenizeDoc(c.text)
                totalLen += tokens.size
                val tf = tokens.groupingBy { it }.eachCount()
                // df counts each term once per chunk, whatever its frequency.
                for (t in tf.keys) df[t] = (df[t] ?: 0) + 1
                Doc(c, tf, tokens.size.toDouble())
            }
            avgdl = if (docs.isEmpty()) 0.0 else totalLen / docs.size
        }

        private fun idf(term: String): Double {
            val n = docs.size
            val nq = (df[term] ?: 0).toDouble()
            // Stays positive for every term, so a term found in every chunk still adds a little;
            // e.g. n=4, nq=4 gives ln(1 + 0.5/4.5) ≈ 0.105.
            return ln(1 + maxOf(0.0001, (n - nq + 0.5) / (nq + 0.5)))
        }

        fun search(terms: List<String>, topK: Int): List<Pair<BookChunk, String>> {
            val k1 = 1.5
            val b = 0.75
            val scored = docs.mapNotNull { d ->
                var score = 0.0
                for (t in terms) {
                    val f = (d.tf[t] ?: 0).toDouble()
                    if (f <= 0) continue
                    // avgdl is 0 only when there are no docs or every doc has no tokens, and in
                    // both cases this line is never reached.
                    score += idf(t) * (f * (k1 + 1)) / (f + k1 * (1 - b + b * (d.length / avgdl)))
                }
                if (score > 0) d to score else null
            }
            return scored.sortedByDescending { it.second }
                .take(topK)
                .map { it.first.chunk to snippetAround(it.first.chunk.text, terms, 500) }
        }
    }

    // ═══ 共用 ═══

    /** Window of ≈len chars starting len/3 before the first matched term, prefixed with "…" if shifted. */
    fun snippetAround(text: String, terms: List<String>, len: Int): String {
        val lowered = text.lowercase()
        var bestIdx = -1
        for (t in terms) {
            val i = lowered.indexOf(t)
            if (i >= 0 && (bestIdx < 0 || i < bestIdx)) bestIdx = i
        }
        if (bestIdx < 0) return text.take(len)
        // With len=200 the window starts up to 66 chars before the first match.
        val start = maxOf(0, bestIdx - len / 3)
        val end = minOf(text.length, start + len)
        val snippet = text.substring(start, end)
        return (if (start > 0) "…" else "") + snippet
    }
}
