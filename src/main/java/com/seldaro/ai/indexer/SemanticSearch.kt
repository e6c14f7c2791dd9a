package com.seldaro.ai.indexer

import kotlin.math.sqrt
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.Logger
import kotlinx.coroutines.yield
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cosine similarity of two equal-length vectors, in `[-1, 1]`.
 * Returns 0 when either vector has zero norm.
 */
fun cosineSimilarity(a: FloatArray, b: FloatArray): Double {
    // Vectors of different lengths throw IllegalArgumentException rather than being compared over
    // a prefix.
    require(a.size == b.size) { "Vector size mismatch: ${a.size} vs ${b.size}" }
    var dot = 0.0
    var na = 0.0
    var nb = 0.0
    for (i in a.indices) {
        // Sums are kept in Double to limit rounding error over long float vectors.
        val x = a[i].toDouble()
        val y = b[i].toDouble()
        dot += x * y
        na += x * x
        nb += y * y
    }
    // A zero-norm vector would make the division NaN, so 0 is returned instead.
    if (na == 0.0 || nb == 0.0) return 0.0
    return dot / (sqrt(na) * sqrt(nb))
}

/**
 * Reciprocal-rank fusion of ranked id lists: each id scores the sum of
 * `1 / (k + rank)` over the lists it appears in, with 1-based ranks.
 */
fun reciprocalRankFusion(
    rankings: List<List<String>>,
    k: Int = SemanticSearch.RRF_K,
): Map<String, Double> {
    val scores = mutableMapOf<String, Double>()
    for (ranking in rankings) {
        for ((idx, id) in ranking.withIndex()) {
            val rank = idx + 1
            // With k=60, an id ranked 1st in one list and 3rd in another scores 1/61 + 1/63 ≈
            // 0.0323. An id repeated within one list adds once per occurrence.
            scores[id] = (scores[id] ?: 0.0) + 1.0 / (k + rank)
        }
    }
    return scores
}

/**
 * Hybrid search that fuses the SQL text index with embedding cosine-similarity scores.
 *
 * Strategy:
 *   1. Run [AppDataRepository.searchText] for lexical hits.
 *   2. If an embedding provider is active, compute the query embedding once. If the
 *      vector index is ready for the query's model and complete, use its shortlist;
 *      otherwise run a bounded exact-cosine scan over stored embeddings. Both paths keep
 *      only the best chunk per file.
 *   3. Fuse the two ranked lists with Reciprocal Rank Fusion; if semantic search is
 *      unavailable or fails, return lexical hits alone.
 *   4. Cap results.
 *
 * Reciprocal Rank Fusion (RRF) is intentionally simple, robust, and requires no calibration
 * between the SQL rank and cosine scores.
 */
class SemanticSearch(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val vectorIndex: VectorIndex? = null
) {
    suspend fun hybridSearch(
        query: String,
        directoryId: Long? = null,
        limit: Int = 10,
        language: String? = null
    ): HybridSearchOutcome {
        // A blank query returns before any repository or provider call.
        if (query.isBlank()) return HybridSearchOutcome(emptyList())
        val cap = limit.coerceIn(1, 100)
        // Fetch extra candidates per list so fusion has overlap to work with. Limit 10 gives 30;
        // limit 100 gives 300, capped to 200.
        val candidatePool = (cap * CANDIDATE_MULTIPLIER).coerceAtMost(200)

        val textRaw = runCatching {
            repository.searchText(query, directoryId, language, candidatePool.toLong())
        }.getOrElse { t ->
            // Text search is the backbone of the fallback path — if it fails, log and
            // continue with an empty list so the tool still returns semantic results.
            Logger.w(TAG, "text search failed for '${query.take(64)}': ${t.message}")
            // If semantic search also yields null, the outcome is empty.
            emptyList()
        }

        val semantic = runCatching {
            semanticCandidates(query, directoryId, language, candidatePool)
        }.getOrElse { t ->
            if (t is CancellationException) throw t
            Logger.w(TAG, "semantic search degraded to text-only: ${t.message}")
            null
        }

        // Graceful degradation.
        if (semantic == null) {
            // Text-only scores use the same reciprocal-rank form, so rank 0 scores 1/61, about
            // 0.0164.
            val results = textRaw.take(cap).mapIndexed { rank, r ->
                HybridSearchResult(
                    fullPath = r.fullPath,
                    relativePath = r.relativePath,
                    startLine = null,
                    endLine = null,
                    snippet = null,
                    matchType = SemanticMatchType.TEXT,
                    score = 1.0 / (RRF_K + rank + 1)
                )
            }
            return HybridSearchOutcome(results)
        }

        val (providerId, semanticHits) = semantic

        val textRanked = textRaw.map { it.fullPath }
        val semanticRanked = semanticHits.map { it.fullPath }
        val fused = reciprocalRankFusion(listOf(textRanked, semanticRanked))

        // Materialise full HybridSearchResults for the top `cap` fused paths.
        val textByPath = textRaw.associateBy { it.fullPath }
        val semanticByPath = semanticHits.associateBy { it.fullPath }
        val orderedKeys = fused.entries.sortedByDescending { it.value }.take(cap)

        val results = orderedKeys.map { (path, score) ->
            val t = textByPath[path]
            val s = semanticByPath[path]
            HybridSearchResult(
                fullPath = path,
                relativePath = s?.relativePath ?: t?.relativePath ?: path,
                startLine = s?.startLine,
                endLine = s?.endLine,
                snippet = s?.snippet,
                matchType = when {
                    t != null && s != null -> SemanticMatchType.BOTH
                    s != null -> SemanticMatchType.SEMANTIC
                    else -> SemanticMatchType.TEXT
                },
                score = score
            )
        }
        return HybridSearchOutcome(results, providerId)
    }

    private data class SemanticFileHit(
        val fullPath: String,
        val relativePath: String,
        val startLine: Int,
        val endLine: Int,
        val snippet: String,
        val cosine: Double
    )

    /** Returns (providerId, hits) or null when there is no provider or no query embedding. */
    private suspend fun semanticCandidates(
        query: String,
        directoryId: Long?,
        language: String?,
        limit: Int
    ): Pair<String, List<SemanticFileHit>>? {
        val provider = registry.active() ?: return null
        /**
         * Long queries are cut to MAX_QUERY_CHARS before embedding. No vector means no semantic
         * results.
         */
        val queryVec = provider.embed(listOf(query.take(MAX_QUERY_CHARS))).firstOrNull() ?: return null
        val providerModel = provider.model
        annCandidates(queryVec, providerModel, directoryId, language, limit)?.let { hits ->
            return provider.id to hits
        }

        val best = HashMap<String, SemanticFileHit>()
        var cursor = 0L
        var page = repository.listEmbeddingsPage(directoryId, cursor, EMBEDDING_PAGE_SIZE.toLong())
        while (page.isNotEmpty()) {
            var pageLast = cursor
            for (record in page) {
                // Track the highest chunk id before any filter, so pages whose records are all
                // skipped still advance the cursor.
                pageLast = maxOf(pageLast, record.chunkId)
                // Vectors from another model or of another length are not comparable with the
                // query vector.
                if (record.model != providerModel || record.dims.toInt() != queryVec.size) continue
                if (language != null && record.language != language) continue
                val cosine = VectorCodec.cosineAgainstEncoded(queryVec, record.vector)
                if (cosine < MIN_COSINE) continue
                val current = best[record.fullPath]
                if (current == null || cosine > current.cosine) {
                    best[record.fullPath] = SemanticFileHit(
                        fullPath = record.fullPath,
                        relativePath = record.relativePath,
                        startLine = record.startLine.toInt(),
                        endLine = record.endLine.toInt(),
                        snippet = record.snippet,
                        cosine = cosine
                    )
                }
            }
            // Keep memory bounded regardless of project size: keep the top candidates.
            trimToTopK(best, limit)

            // Stop on a short page, or when no chunk id moved past the cursor, so a page that
            // repeats ids cannot loop forever.
            if (page.size < EMBEDDING_PAGE_SIZE || pageLast <= cursor) break
            cursor = pageLast
            // Let other coroutines run, and let cancellation take effect, between pages.
            yield()
            page = repository.listEmbeddingsPage(directoryId, cursor, EMBEDDING_PAGE_SIZE.toLong())
        }

        /**
         * An empty list, unlike null, still takes the fusion path and reports the provider id.
         */
        if (best.isEmpty()) return provider.id to emptyList()
        return provider.id to best.values.sortedByDescending { it.cosine }.take(limit)
    }

    private fun trimToTopK(best: HashMap<String, SemanticFileHit>, keep: Int) {
        // Trim only once the map holds more than twice `keep`, so the sort runs now and then
        // rather than on every page. With keep 30, trimming starts at 61 files and cuts back to
        // 30.
        if (keep < 1 || best.size <= keep * 2) return
        val top = best.entries.sortedByDescending { it.value.cosine }.take(keep).map { it.key }.toHashSet()
        best.keys.retainAll(top)
    }

    private suspend fun annCandidates(
        queryVector: FloatArray,
        modelTag: String,
        directoryId: Long?,
        language: String?,
        limit: Int
    ): List<SemanticFileHit>? {
        val index = vectorIndex ?: return null
        if (!index.isReadyFor(modelTag, queryVector.size)) return null
        // A failed count also falls back to the exact scan rather than failing the search.
        val embeddingCount = runCatching { repository.countEmbeddings() }.getOrElse { return null }
        // An index that holds fewer vectors than the table would miss chunks, so fall back to the
        // exact scan.
        if (!index.isComplete(embeddingCount)) return null
        val hits = index.search(
            queryVector = VectorCodec.encode(queryVector),
            model = modelTag,
            dims = queryVector.size,
            directoryId = directoryId,
            language = language,
            limit = limit
        ) ?: return null
        val filteredHits = HashMap<String, SemanticFileHit>()
        // The index can return several chunks of one file, so keep the best per file. The result
        // may hold fewer than `limit` files.
        for (hit in hits) {
            if (hit.cosine < MIN_COSINE) continue
            val current = filteredHits[hit.fullPath]
            if (current == null || hit.cosine > current.cosine) {
                filteredHits[hit.fullPath] = SemanticFileHit(
                    fullPath = hit.fullPath,
                    relativePath = hit.relativePath,
                    startLine = hit.startLine.toInt(),
                    endLine = hit.endLine.toInt(),
                    snippet = hit.snippet,
                    cosine = hit.cosine
                )
            }
        }
        return filteredHits.values.sortedByDescending { it.cosine }.take(limit)
    }

    companion object {
        private const val TAG = "SemanticSearch"
        const val CANDIDATE_MULTIPLIER = 3
        const val MIN_COSINE = 0.25   // below this, treat as noise for fusion.
        const val MAX_QUERY_CHARS = 2000
        const val EMBEDDING_PAGE_SIZE = 512
        const val RRF_K = 60
    }
}
