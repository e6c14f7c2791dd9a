/*
 * Answers a question from the web in stages. The model plans sub-queries, and each one is
 * searched. Candidates are ranked lexically or by fusing lexical scores with embedding cosines.
 * The best pages are fetched as numbered passages, and the model writes an answer whose [n]
 * markers are checked against the real sources. Deep mode adds one gap-audit pass that can fetch
 * more sources and re-synthesize. The companion holds the prompt builders, parsers, scorers and
 * validators that research combines. Fetched state lives in locals shared with the nested
 * fetchInto. Failed searches, fetches and embeddings are skipped, while a blank model or a
 * provider refusal fails the Result.
 */
package com.seldaro.ai.web

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import com.seldaro.ai.agent.ProviderRefusal
import com.seldaro.ai.agent.ProviderRefusals
import com.seldaro.ai.ai.AIProvider
import com.seldaro.ai.ai.ChatChunk
import com.seldaro.ai.ai.ChatMessage
import com.seldaro.ai.ai.EmbeddingProvider
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.indexer.cosineSimilarity
import com.seldaro.ai.indexer.reciprocalRankFusion
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Returns null for a JSON null literal and the primitive's text otherwise, so a null array entry
 * is dropped rather than kept as text.
 */
private fun JsonPrimitive.contentOrNullSafe(): String? = if (this is JsonNull) null else content

class WebResearchService(
    private val web: WebSearchService,
    private val embeddings: EmbeddingProviderRegistry? = null
) {
    /**
     * Everything runs inside runCatching, so require/check failures, a refusal thrown by oneShot
     * and any other error come back as a failed Result. The early returns instead give successful
     * results with explanatory text.
     */
    suspend fun research(
        question: String,
        provider: AIProvider,
        model: String,
        depth: ResearchDepth = ResearchDepth.STANDARD,
    ): Result<ResearchResult> = runCatching {
        val q = question.trim()
        require(q.isNotEmpty()) { "question is required" }
        check(model.isNotBlank()) { "Pick a model first (top bar)." }
        // The identifier is lowercased before lookup, so mixed-case forms of the listed ids also
        // count as local.
        val usedLocalOnly = provider.identifier.lowercase() in LOCAL_PROVIDER_IDS

        // decompose + search, per sub-query
        val subQueries = parseSubQueries(
            oneShot(provider, model, buildPlanMessages(q, depth.subQueryCap)),
            q, depth.subQueryCap
        )
        // A failing search for one sub-query contributes nothing instead of aborting. Duplicate
        // URLs across sub-queries are kept here and only removed during ranking.
        val candidates = subQueries.flatMap { sub ->
            runCatching { web.search(sub, depth.candidateCap) }.getOrDefault(emptyList())
        }
        // Reached only when every sub-query returned nothing or failed; the candidate count is
        // reported as 0.
        if (candidates.isEmpty()) {
            return@runCatching ResearchResult(
                "No web sources were found for: \"$q\".", emptyList(), subQueries, 0, usedLocalOnly
            )
        }

        val sources = mutableListOf<Citation>()
        val passages = mutableListOf<String>()
        val fetchedUrls = mutableSetOf<String>()
        var semanticReranked = false

        // Fetches ranked results in order and appends a 1-based Citation and its capped passage
        // together, so sources[i] describes passages[i]. buildSynthesisMessages relies on this
        // pairing, and gap-fill citations continue the numbering.
        suspend fun fetchInto(ranked: List<SearchResult>) {
            for (r in ranked) {
                // The URL is marked as seen before fetching, so a page that fails or is too short
                // is not retried, including in the gap-fill pass.
                if (!fetchedUrls.add(normalizeUrl(r.url))) continue
                val text = runCatching { web.fetch(r.url, depth.perSourceChars) }.getOrNull()
                // Pages that are blank or shorter than MIN_USEFUL_PASSAGE (200 characters) get no
                // citation number, which keeps the numbers contiguous.
                if (text.isNullOrBlank() || text.length < MIN_USEFUL_PASSAGE) continue
                sources.add(Citation(sources.size + 1, r.url, r.title.ifBlank { r.url }))
                passages.add(capPassage(text, depth.perSourceChars))
            }
        }

        // rank + fetch + synthesize
        val embedder = runCatching { embeddings?.active() }.getOrNull()
        // Any failure looking up the embedder or embedding yields an empty map, which makes
        // rankHybrid fall back to purely lexical ranking.
        val semantic: Map<String, Double> = if (embedder == null) emptyMap() else
            runCatching { semanticCosines(q, candidates, embedder) }.getOrDefault(emptyMap())
        // True only when at least one cosine was actually produced, not merely when an embedder
        // exists.
        semanticReranked = semantic.isNotEmpty()
        fetchInto(rankHybrid(q, candidates, semantic, depth.topK))
        // Candidates existed, but every fetch failed, came back blank or was under 200 characters.
        if (sources.isEmpty()) {
            return@runCatching ResearchResult(
                "Found search results for \"$q\" but could not retrieve readable text from any source.",
                emptyList(), subQueries, candidates.size, usedLocalOnly, semanticReranked
            )
        }

        // synthesize with citation validation
        var (answer, citations) = validateCitations(
            oneShot(provider, model, buildSynthesisMessages(q, sources, passages)), sources
        )
        // Counts raw candidates, including duplicates across sub-queries, not unique URLs.
        var sourcesConsidered = candidates.size
        var gapFilled = false

        // deep mode: one identify-gaps → re-search → re-synthesize pass
        if (depth.gapFill) {
            // The audit prompt allows up to subQueryCap queries, but parseFollowUps keeps at most
            // FOLLOW_UP_QUERY_CAP (3).
            val gapMessages = buildGapMessages(q, answer, depth.subQueryCap)
            val followUps = parseFollowUps(oneShot(provider, model, gapMessages), FOLLOW_UP_QUERY_CAP)
            if (followUps.isNotEmpty()) {
                val followCandidates = followUps.flatMap { sub ->
                    runCatching { web.search(sub, depth.candidateCap) }.getOrDefault(emptyList())
                }
                // Replaces the count rather than adding to it: first-pass candidates plus all raw
                // follow-up results, including URLs that were already attempted.
                sourcesConsidered = candidates.size + followCandidates.size
                val sourcesBefore = sources.size
                // Follow-ups are ranked lexically only, with no embeddings, after dropping every
                // URL already attempted in the first pass.
                fetchInto(rankCandidates(q, followCandidates.filter { normalizeUrl(it.url) !in fetchedUrls }, depth.topK))
                // Re-synthesis happens only if the gap pass added at least one readable source.
                // Otherwise the first answer and citations stand, and gapFilled stays false.
                if (sources.size > sourcesBefore) {
                    val (a2, c2) = validateCitations(
                        oneShot(provider, model, buildSynthesisMessages(q, sources, passages)), sources
                    )
                    answer = a2
                    citations = c2
                    gapFilled = true
                }
            }
        }

        ResearchResult(answer, citations, subQueries, sourcesConsidered, usedLocalOnly, semanticReranked, gapFilled)
    }

    /** Cosine similarity of the query vs each candidate's title+snippet, or {} when the
     *  embedding result is unusable (lexical-only fallback). */
    private suspend fun semanticCosines(
        question: String,
        candidates: List<SearchResult>,
        embedder: EmbeddingProvider
    ): Map<String, Double> {
        if (candidates.isEmpty()) return emptyMap()
        // Index 0 holds the question and index i+1 holds candidate i. Each text is cut to
        // SEMANTIC_EMBED_CHARS (1000), and a candidate with a blank title and snippet is embedded
        // by its URL.
        val texts = buildList {
            add(question.take(SEMANTIC_EMBED_CHARS))
            candidates.forEach { c ->
                add((c.title + " " + c.snippet).trim().ifBlank { c.url }.take(SEMANTIC_EMBED_CHARS))
            }
        }
        val embedded = embedder.embed(texts)
        // A count mismatch breaks the index alignment above, so the whole semantic signal is
        // dropped.
        if (embedded.size != texts.size) return emptyMap()
        val qVec = embedded.first()
        if (qVec.isEmpty()) return emptyMap()
        // Candidates whose vector length differs from the query's are left out, and rankHybrid
        // later treats them as cosine 0.0. For duplicate URLs, toMap keeps the last candidate's
        // cosine.
        return candidates.mapIndexedNotNull { i, c ->
            val v = embedded[i + 1]
            if (v.size == qVec.size) normalizeUrl(c.url) to cosineSimilarity(qVec, v) else null
        }.toMap()
    }

    /** Drain a one-shot model call to text. A refusal throws. */
    private suspend fun oneShot(provider: AIProvider, model: String, messages: List<ChatMessage>): String {
        val buffer = StringBuilder()
        var refusal: ProviderRefusal? = null
        provider.chat(model, messages, emptyList()).collect { chunk ->
            buffer.append(chunk.content)
            // The first refusal is kept; classification sees all text received so far.
            if (refusal == null) refusal = ProviderRefusals.classify(chunk.finishReason, buffer.toString())
        }
        // Raised only after the stream has been fully collected. research's runCatching turns it
        // into a failed Result.
        refusal?.let { throw IllegalStateException("${it.label}. ${it.providerText}") }
        return buffer.toString()
    }

    companion object {
        /**
         * Fetched pages shorter than this many characters are not cited.
         */
        private const val MIN_USEFUL_PASSAGE = 200
        /**
         * Upper bound on gap-fill follow-up queries, whatever the depth.
         */
        private const val FOLLOW_UP_QUERY_CAP = 3

        /** Providers treated as "local-only" for provenance. */
        val LOCAL_PROVIDER_IDS =
            setOf("seldaro-local", "ollama", "local-ml", "localml", "local")

        /**
         * Lenient parsing accepts loosely formatted JSON from the model, and ignoreUnknownKeys
         * lets extra fields through.
         */
        private val json = Json { ignoreUnknownKeys = true; isLenient = true }

        // -------- Planning / decomposition --------

        fun buildPlanMessages(question: String, maxSubQueries: Int): List<ChatMessage> = listOf(
            ChatMessage.System(
                "You are a web-research query planner. Given a question, output ONLY a JSON object " +
                    "of the form {\"sub_queries\": [\"...\", \"...\"]} containing up to $maxSubQueries " +
                    "focused, diverse web-search queries that together answer it. No prose, no " +
                    "markdown, no code fences — just the JSON object."
            ),
            ChatMessage.User(question)
        )

        /** Parse the planner reply into 1–[cap] queries. Falls back to the question itself. */
        fun parseSubQueries(raw: String, question: String, cap: Int): List<String> {
            // A parse failure or an empty list falls back to searching the question itself, so
            // research always has at least one query.
            val parsed = parseStringArray(raw, "sub_queries", cap)
            return parsed.ifEmpty { listOf(question) }
        }

        /** Parse a gap-fill reply ({"follow_up_queries":[...]}) — may legitimately be empty. */
        fun parseFollowUps(raw: String, cap: Int): List<String> =
            parseStringArray(raw, "follow_up_queries", cap)

        /**
         * Any parse error, a reply that is not an object, a nested object or array element, or a
         * missing or non-array key yields an empty list. Entries are trimmed, and blank or null
         * ones are dropped. Duplicates are then removed, and at most cap items are kept, with a
         * cap below 1 still keeping one. For example, {"sub_queries":[" a ","a",null,"b"]} with
         * cap 1 gives ["a"].
         */
        private fun parseStringArray(raw: String, key: String, cap: Int): List<String> = runCatching {
            val body = stripFences(raw)
            val obj = json.parseToJsonElement(body).jsonObject
            val arr = (obj[key] as? JsonArray) ?: return@runCatching emptyList()
            arr.mapNotNull { el ->
                el.jsonPrimitive.contentOrNullSafe()?.trim()?.takeIf { it.isNotEmpty() }
            }.distinct().take(cap.coerceAtLeast(1))
        }.getOrDefault(emptyList())

        fun buildGapMessages(question: String, draftAnswer: String, maxQueries: Int): List<ChatMessage> = listOf(
            ChatMessage.System(
                "You audit a draft research answer for gaps. Output ONLY a JSON object " +
                    "{\"follow_up_queries\": [\"...\"]} with up to $maxQueries focused web-search " +
                    "queries for the aspects of the question that the draft does NOT yet answer well. " +
                    "If the draft already answers the question completely, return {\"follow_up_queries\": []}. " +
                    "No prose, no markdown, no code fences."
            ),
            ChatMessage.User("Question: $question\n\nDraft answer:\n$draftAnswer")
        )

        // -------- Ranking --------

        private val STOPWORDS = setOf(
            "the", "and", "for", "are", "but", "not", "you", "with", "this", "that", "from", "what",
            "how", "why", "does", "did", "can", "should", "would", "could", "into", "out", "via"
        )

        /**
         * Lowercases the text, splits on every run of characters outside a-z0-9, and drops
         * one-character tokens and stopwords. The result is a set, so a repeated word counts once.
         */
        private fun tokenize(text: String): Set<String> =
            text.lowercase().split(Regex("[^a-z0-9]+"))
                .filter { it.length > 1 && it !in STOPWORDS }.toSet()

        /**
         * Heuristic relevance score of a candidate against the question: query-term overlap
         * (title weighted double), a small bonus for an exact 2-token phrase hit, then
         * normalized. Higher is better. Pure.
         */
        fun lexicalScore(question: String, title: String, snippet: String): Double {
            // A question made only of stopwords or one-character tokens scores 0.0 against every
            // candidate.
            val qTerms = tokenize(question)
            if (qTerms.isEmpty()) return 0.0
            val titleTerms = tokenize(title)
            val snippetTerms = tokenize(snippet)
            val titleHits = qTerms.count { it in titleTerms }
            val snippetHits = qTerms.count { it in snippetTerms }
            // Each question term is worth 2 when it appears in the title and 1 when it appears in
            // the snippet, divided by 2 per term. For example, with terms {kotlin, coroutine,
            // flow}, a title holding kotlin and a snippet holding kotlin and flow give (2+2)/6 ≈
            // 0.667. Matching every term in both title and snippet gives 1.5.
            var score = (2.0 * titleHits + 1.0 * snippetHits) / (2.0 * qTerms.size)
            val hay = "$title $snippet".lowercase()
            // Phrases are the first 8 non-overlapping two-word matches in the question, stopwords
            // included. "how do coroutines work" yields "how do" and "coroutines work" but not "do
            // coroutines".
            val phrases = Regex("\\b\\w+\\s+\\w+\\b").findAll(question.lowercase()).map { it.value }.take(8)
            // A flat 0.15 bonus, however many phrases match; matching is a plain substring search
            // in the lowercased title and snippet.
            if (phrases.any { hay.contains(it) }) score += 0.15
            // The base score never exceeds 1.5, so the clamp only trims scores raised by the
            // bonus.
            return score.coerceIn(0.0, 1.5)
        }

        /** Rank + de-dup (by normalized URL) candidates by [lexicalScore], best first, top [topK]. */
        fun rankCandidates(question: String, candidates: List<SearchResult>, topK: Int): List<SearchResult> =
            candidates.distinctBy { normalizeUrl(it.url) }
                .withIndex()
                .sortedWith(
                    compareByDescending<IndexedValue<SearchResult>> {
                        // The score is recomputed on every comparison. Ties keep first-seen order,
                        // and a topK below 1 still returns one result when any candidate exists.
                        lexicalScore(question, it.value.title, it.value.snippet)
                    }.thenBy { it.index }
                )
                .map { it.value }
                .take(topK.coerceAtLeast(1))

        // ---- Semantic hybrid re-ranking (Reciprocal Rank Fusion) ----

        /**
         * Re-rank [candidates] by FUSING a lexical ranking and a semantic (embedding
         * cosine) ranking with [reciprocalRankFusion] — rank-based, so lexical and cosine
         * scores need no comparable scale. With no semantic evidence this degrades to
         * [rankCandidates]. Pure given [semanticCosineByUrl]. [MIN_SEMANTIC_COSINE] is the
         * relevance floor for entering the semantic ranking: below it a candidate is not
         * promoted by fusion and is ranked lexically only.
         */
        fun rankHybrid(
            question: String,
            candidates: List<SearchResult>,
            semanticCosineByUrl: Map<String, Double>,
            topK: Int,
        ): List<SearchResult> {
            if (semanticCosineByUrl.isEmpty()) return rankCandidates(question, candidates, topK)
            // The first occurrence of each normalized URL wins, and its position is the tie-break
            // key in both rankings.
            val unique = candidates.distinctBy { normalizeUrl(it.url) }
            val byUrl = unique.associateBy { normalizeUrl(it.url) }
            val stableOrder = unique.withIndex().associate { (i, c) -> normalizeUrl(c.url) to i }
            // Every unique candidate appears in the lexical list.
            val lexicalRanked = unique
                .sortedWith(
                    compareByDescending<SearchResult> { lexicalScore(question, it.title, it.snippet) }
                        .thenBy { stableOrder[normalizeUrl(it.url)] ?: 0 }
                )
                .map { normalizeUrl(it.url) }
            // Only candidates at or above MIN_SEMANTIC_COSINE (0.25) enter; a missing cosine
            // counts as 0.0 and is excluded. sortedByDescending is stable, so equal cosines keep
            // input order.
            val semanticRanked = unique
                .filter { (semanticCosineByUrl[normalizeUrl(it.url)] ?: 0.0) >= MIN_SEMANTIC_COSINE }
                .sortedByDescending { semanticCosineByUrl[normalizeUrl(it.url)] ?: 0.0 }
                .map { normalizeUrl(it.url) }
            val fused = reciprocalRankFusion(listOf(lexicalRanked, semanticRanked))
            // Equal fused scores fall back to first-seen order. mapNotNull drops any fused key
            // that is not one of the candidate URLs.
            val ordered = fused.entries
                .sortedWith(compareByDescending<Map.Entry<String, Double>> { it.value }
                    .thenBy { stableOrder[it.key] ?: 0 })
                .mapNotNull { byUrl[it.key] }
            return ordered.take(topK.coerceAtLeast(1))
        }

        // -------- Synthesis + citation validation --------

        fun buildSynthesisMessages(
            question: String,
            sources: List<Citation>,
            passages: List<String>,
        ): List<ChatMessage> {
            // Each source is written as its citation number, title and URL, followed by its
            // passage. Passages are paired by list position rather than by citation number, and a
            // missing passage becomes empty text.
            val block = buildString {
                sources.forEachIndexed { i, s ->
                    append("[${s.index}] ${s.title} (${s.url})\n")
                    append((passages.getOrNull(i) ?: "")); append("\n\n")
                }
            }
            return listOf(
                ChatMessage.System(
                    "You are a research assistant. Answer the user's question using ONLY the " +
                        "numbered sources provided. Cite every external claim inline as [n], using " +
                        "ONLY the source numbers shown — never invent a citation number or a URL. " +
                        "Be concise and factual. If the sources do not answer the question, say so " +
                        "plainly. End with a 'Sources:' section. The numbering is authoritative."
                ),
                ChatMessage.User("Question: $question\n\nSources:\n$block")
            )
        }

        /**
         * Matches only one- or two-digit bracketed numbers, so "[100]" or "[a]" is left untouched
         * by extraction and validation.
         */
        private val citationRegex = Regex("\\[(\\d{1,2})]")

        /** Bracketed citation numbers found in [answer] (de-duplicated, in order). */
        fun extractCitedIndices(answer: String): List<Int> =
            citationRegex.findAll(answer).map { it.groupValues[1].toInt() }.distinct().toList()

        /**
         * Validate model-emitted citations against the REAL retrieved [allSources] (by Int
         * index). In the body, out-of-range/hallucinated `[n]` markers are stripped; the
         * trusted 'Sources:' section is then rebuilt from only the indices the body cites —
         * suppressed entirely (back to plain prose) when nothing real was cited.
         */
        fun validateCitations(answer: String, allSources: List<Citation>): Pair<String, List<Citation>> {
            // Only numbers that exist in allSources survive. With sources 1 to 3, "A [2] B [7]."
            // becomes "A [2] B ." and the Sources list is rebuilt with source 2 alone.
            val realIndices = allSources.map { it.index }.toSet()
            // Everything from the first Sources: or Source: heading that follows a line break is
            // discarded, so a model-written source list is never kept. A heading at the very start
            // of the answer is not matched.
            val headingRegex = Regex("\\n+\\s*Sources?\\s*:", RegexOption.IGNORE_CASE)
            val body = headingRegex.find(answer)?.let { answer.substring(0, it.range.first) } ?: answer
            val stripped = citationRegex.replace(body) { m ->
                if (m.groupValues[1].toInt() in realIndices) m.value else ""
            }.trimEnd()
            val cited = extractCitedIndices(stripped).filter { it in realIndices }
            // Filtering allSources keeps citation-number order, not the order of first mention in
            // the answer.
            val citations = allSources.filter { it.index in cited }
            val rebuilt = if (citations.isNotEmpty()) {
                "$stripped\n\nSources:\n" +
                    citations.joinToString("\n") { "[${it.index}] ${it.title} — ${it.url}" }
            } else stripped
            return rebuilt to citations
        }

        /** Cap a fetched passage to [maxChars] with a visible truncation marker. */
        fun capPassage(fetched: String, maxChars: Int): String = when {
            // Longer passages are cut to maxChars and their trailing whitespace removed before the
            // marker is added, so the result can exceed maxChars by the marker's length.
            fetched.length <= maxChars -> fetched
            else -> fetched.take(maxChars).trimEnd() + "\n…[truncated]"
        }

        /** Cap on the text sent to the embedder per item. */
        private const val SEMANTIC_EMBED_CHARS = 1000

        /** Minimum cosine for a candidate to enter the semantic ranking at all (below
         *  this it is ranked lexically only). */
        const val MIN_SEMANTIC_COSINE: Double = 0.25

        /** One-line provenance footer for a research answer. */
        fun provenanceFooter(result: ResearchResult): String {
            // Each set flag adds one part, in fixed order. For example, 12 candidates with
            // semantic re-ranking give "12 sources considered · semantic re-ranking".
            val parts = buildList {
                if (result.sourcesConsidered > 0) add("${result.sourcesConsidered} sources considered")
                if (result.semanticReranked) add("semantic re-ranking")
                if (result.gapFilled) add("deep gap-fill")
                if (result.usedLocalOnly) add("on-device model")
            }
            // With no parts the footer is empty; otherwise it follows a dash line and is wrapped
            // in underscores.
            return if (parts.isEmpty()) "" else "\n\n—\n_" + parts.joinToString(" · ") + "_"
        }

        /**
         * Drops the opening fence line, including any language tag, and keeps the text before the
         * last closing fence, so "```json\n{...}\n```" gives "{...}". An unclosed fence keeps the
         * rest of the text, and a one-line reply is returned trimmed.
         */
        private fun stripFences(raw: String): String {
            val t = raw.trim()
            if (!t.startsWith("```")) return t
            val firstNl = t.indexOf('\n')
            if (firstNl == -1) return t
            val body = t.substring(firstNl + 1)
            val close = body.lastIndexOf("```")
            return if (close >= 0) body.substring(0, close).trim() else body.trim()
        }
    }
}
