package com.seldaro.ai.indexer

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.db.VectorIndex
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import kotlin.time.Clock
import kotlinx.coroutines.yield

/**
 * Optional semantic-index pass. For every indexed chunk of a directory it ensures a current
 * embedding vector exists, re-embedding a chunk when its content hash no longer matches the stored
 * one or when the stored embedding was produced by a different model.
 *
 * It is a NO-OP when `embeddings_enabled` is switched off or when there is no active embedding
 * provider. It has a per-run chunk cap to bound work, batches provider calls, and is resilient to
 * provider failure: a failed batch is logged, counted as pending, and every remaining chunk of the
 * run is deferred as pending too.
 *
 *  • unchanged content (same hash, same model) is never sent to the provider.
 *  • per-run embedded/pending counters are pushed to the registry
 *    ([EmbeddingProviderRegistry.reportRunCounts]).
 *  • ANN mirror: when [vectorIndex] is wired, every chunk embedded this run is mirrored into the
 *    derived vector index; the partition is ensured once per run on the first vector produced.
 *  • back-fill: after the scan, chunks that already carry an embedding for the model but may be
 *    missing from the ANN partition are mirrored in id pages (isComplete-guarded).
 *
 * Embedding yields between files via [yield].
 */
class EmbeddingIndexer(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val settings: Settings,
    private val vectorIndex: VectorIndex? = null,
) {
    companion object {
        private const val TAG = "EmbeddingIndexer"

        /** Feature key. Absent ⇒ treated as `true`. */
        const val PREF_EMBEDDINGS_ENABLED = "embeddings_enabled"

        /** Chunks sent to the provider per embed call. */
        const val BATCH_SIZE = 16

        /** Embedding-model input cap; longer chunks are truncated. */
        const val MAX_CHARS_PER_CHUNK = 2_000

        /** Max new chunks embedded in one pass (bounds work on huge corpora). */
        const val MAX_CHUNKS_PER_RUN = 2000

        /** Back-fill page size (mirrors vectors the DB already stores; bounded + yielding). */
        private const val BACKFILL_PAGE_SIZE = 512

        /** Cooperative-yield cadence inside the back-fill mirror loop. */
        private const val BACKFILL_YIELD_EVERY = 256
    }

    data class RunSummary(
        val skipped: Boolean,
        val providerId: String? = null,
        val embedded: Int = 0,
        /** Chunks eligible but not embedded this run (chunk cap or deferred after a provider failure). */
        val pending: Int = 0,
    )

    /**
     * Embeds missing/stale chunks for [directoryId]. Returns a [RunSummary] (embedded and pending
     * counts, or whether embedding was skipped because no provider/flag was available).
     */
    suspend fun embedDirectory(directoryId: Long): RunSummary {
        // Feature off, or no usable provider ⇒ no-op.
        if (!settings.getBoolean(PREF_EMBEDDINGS_ENABLED, true)) return RunSummary(skipped = true)
        val provider = registry.active(true) ?: return RunSummary(skipped = true)
        val model = provider.model

        // Only changed chunks are embedded; unchanged rows bypass provider and DB writes.
        val stored = repository.embeddingHashesForDirectory(directoryId).associateBy { it.chunkId }
        val files = repository.fetchFileIdsAndPathsByDirectoryId(directoryId)

        var embedded = 0
        var pending = 0
        var annEnsured = false      // ANN partition setup attempted (once per run, first vector)
        var annReady = false        // ANN partition available for mirroring
        // Flush per batch so errors and DB writes stay bounded.
        val window = ArrayList<Triple<Long, String, String>>(BATCH_SIZE)

        /** Embeds one flushed batch; returns false when the provider call failed. */
        suspend fun flush(): Boolean {
            if (window.isEmpty()) return true
            val vectors = try {
                provider.embed(window.map { it.second })
            } catch (e: Exception) {
                Logger.w(TAG, "embed batch failed (${provider.id}): ${e.message} — deferring ${window.size} chunk(s)")
                // The failed batch is counted as pending and cleared, so the window is empty when
                // the caller stops.
                pending += window.size
                window.clear()
                return false
            }
            // All rows in one batch share a single timestamp.
            val now = Clock.System.now().toEpochMilliseconds()
            window.forEachIndexed { i, (chunkId, _, hash) ->
                val vector = vectors.getOrNull(i) ?: return@forEachIndexed
                // Space setup is tried once per run, using the first vector's size. If it fails,
                // rows are still stored but nothing is mirrored this run.
                if (!annEnsured) {
                    annEnsured = true
                    annReady = vectorIndex?.ensureSpace(model, vector.size) == true
                }
                // The vector is encoded once and the same bytes go to the database and the index.
                val encoded = VectorCodec.encode(vector)
                repository.upsertChunkEmbedding(
                    chunkId,
                    model,
                    vector.size.toLong(),
                    encoded,
                    hash,
                    now,
                )
                if (annReady) {
                    vectorIndex?.upsert(chunkId, encoded)
                }
                embedded++
            }
            window.clear()
            return true
        }

        // Set once a batch fails; every later eligible chunk is deferred as pending.
        var stopped = false
        // Streams per-file rows instead of materializing every chunk in the directory.
        for ((fileId, _) in files) {
            for (chunk in repository.listChunksForFile(fileId)) {
                // Blank chunks are never embedded and are not counted as pending.
                if (chunk.content.isBlank()) continue
                val hash = sha256Hex(chunk.content)
                val row = stored[chunk.id]
                // A chunk is skipped only when both the hash and the model match, so switching
                // models re-embeds every chunk.
                if (row != null && row.contentHash == hash && row.model == model) continue // up to date
                // The cap counts buffered chunks as well as embedded ones, so the run never sends
                // more than MAX_CHUNKS_PER_RUN. For example, with 1,984 embedded and 16 buffered,
                // every further eligible chunk is counted as pending. After a failure, all later
                // eligible chunks are also counted as pending.
                if (stopped || embedded + window.size >= MAX_CHUNKS_PER_RUN) { pending++; continue }
                // The hash covers the full content, not the truncated text, so an edit past 2,000
                // characters still forces a re-embed.
                window += Triple(chunk.id, chunk.content.take(MAX_CHARS_PER_CHUNK), hash)
                if (window.size >= BATCH_SIZE && !flush()) stopped = true
            }
            yield() // cooperative cancellation checkpoint
        }
        /**
         * After a failure the window is already empty and later chunks were counted as pending, so
         * only a clean run needs a final flush.
         */
        if (!stopped) flush()

        // Back-fill: mirror chunks that already carry an embedding for this model but are missing
        // from the ANN partition.
        backfillVectorIndex(directoryId, model)

        registry.reportRunCounts(embedded.toLong(), pending.toLong())
        return RunSummary(skipped = false, providerId = provider.id, embedded = embedded, pending = pending)
    }

    /**
     * Mirrors embedding rows of [modelTag] that the ANN partition is missing into it, in
     * [BACKFILL_PAGE_SIZE] id pages. A failure to count embeddings ends the back-fill silently.
     */
    private suspend fun backfillVectorIndex(directoryId: Long, modelTag: String) {
        val vectors = vectorIndex ?: return
        vectors.ensureInitialized()
        if (!vectors.vecAvailable) return
        // With no embedding rows at all there is nothing to mirror.
        val total = runCatching { repository.countEmbeddings() }.getOrDefault(0L)
        if (total == 0L) return
        if (vectors.isComplete(total)) return // already fully mirrored

        // Page by id. Only rows of [modelTag] are mirrored; rows whose dimensionality differs from
        // the first matching row are skipped.
        var afterId = 0L
        var dims = -1
        var mirrored = 0
        while (true) {
            val page = repository.listEmbeddingsPage(directoryId, afterId, BACKFILL_PAGE_SIZE.toLong())
            if (page.isEmpty()) break
            var maxId = afterId
            for (row in page) {
                if (row.chunkId > maxId) maxId = row.chunkId
                if (row.model != modelTag) continue
                // Dimensions come from the first row of this model. Space setup and orphan pruning
                // happen once, and only if such a row exists.
                if (dims < 0) {
                    dims = row.dims.toInt()
                    // If space setup fails, the whole back-fill is abandoned.
                    if (!vectors.ensureSpace(modelTag, dims)) return
                    // Drop stale rows from the partition before mirroring.
                    vectors.pruneOrphans()
                }
                if (row.dims.toInt() != dims) continue
                vectors.upsert(row.chunkId, row.vector)
                mirrored++
                if (mirrored % BACKFILL_YIELD_EVERY == 0) yield()
            }
            // A short page means the end. A page that does not raise maxId would repeat forever,
            // so it also stops the loop.
            if (page.size < BACKFILL_PAGE_SIZE || maxId <= afterId) break
            afterId = maxId
            yield()
        }
        // Nothing is logged when no row of this model was found.
        if (dims < 0) return
        Logger.i(TAG, "ANN backfill mirrored $mirrored vector(s) for directory $directoryId ($modelTag)")
    }
}
