/*
 * Embeds a conversation's user and assistant messages through the active provider and stores one
 * vector per message in the repository. Messages are filtered, hashed and queued into chunks, and
 * a local flush sends each chunk as one embed call. Each run holds a mutex, so runs on one indexer
 * never overlap. Counts of stored and deferred messages come back in RunSummary.
 */
package com.seldaro.ai.indexer

import com.russhwolf.settings.Settings
import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.platform.Logger
import com.seldaro.ai.util.sha256Hex
import kotlin.time.Clock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Semantic embeddings for conversation retrieval. Embeds individual USER/ASSISTANT messages
 * in bounded chunks, skipping messages whose content hash and model are unchanged. A failed
 * batch is counted as pending and stops further embedding for the run.
 */
class ConversationEmbeddingIndexer(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    private val settings: Settings,
    private val businessId: () -> String = { "" },
) {
    data class RunSummary(val skipped: Boolean, val providerId: String? = null, val embedded: Int = 0, val pending: Int = 0)

    private val runMutex = Mutex()

    suspend fun embedConversation(conversationId: String): RunSummary {
        /**
         * Embedding stays on unless the setting is explicitly false; a disabled or provider-less
         * run reads and writes no data.
         */
        if (!settings.getBoolean("embeddings_enabled", true)) return RunSummary(skipped = true)
        val provider = registry.active(true) ?: return RunSummary(skipped = true)
        val model = provider.model
        val business = businessId()
        /**
         * Settings, provider and business id are read before the lock is taken, so a run that
         * waits here still uses the values seen at call time.
         */
        return runMutex.withLock {
            val recorded = repository.messageEmbeddingHashes(conversationId).associateBy { it.messageId }
            val eligible = repository.listConversationMessages(conversationId)
                .filter { it.role == "USER" || it.role == "ASSISTANT" }
            var embedded = 0
            var pending = 0
            var exhausted = false
            val chunk = ArrayList<Triple<String, String, String>>(BATCH_SIZE)

            // Returns false only when the provider throws; the whole chunk is then counted as
            // pending and dropped.
            suspend fun flush(): Boolean {
                if (chunk.isEmpty()) return true
                val vectors = try {
                    provider.embed(chunk.map { it.second })
                } catch (e: Exception) {
                    Logger.w(TAG, "embed batch failed (${provider.id}): ${e.message} — deferring ${chunk.size}")
                    pending += chunk.size
                    chunk.clear()
                    return false
                }
                val now = Clock.System.now().toEpochMilliseconds()
                for ((idx, triple) in chunk.withIndex()) {
                    val (messageId, _, hash) = triple
                    // If the provider returns fewer vectors than texts, the extra messages are
                    // neither stored nor counted.
                    val vector = vectors.getOrNull(idx) ?: continue
                    repository.upsertMessageEmbedding(
                        messageId = messageId,
                        conversationId = conversationId,
                        businessId = business,
                        model = model,
                        dims = vector.size.toLong(),
                        vector = VectorCodec.encode(vector),
                        contentHash = hash,
                        updatedAt = now,
                    )
                    embedded += 1
                }
                chunk.clear()
                return true
            }

            for (message in eligible) {
                if (message.content.isBlank()) continue
                val formatted = "${message.role.lowercase()}: ${message.content}"
                // The hash covers the full text, role prefix included, before it is cut to
                // MAX_CHARS_PER_MESSAGE.
                val hash = sha256Hex(formatted)
                val prior = recorded[message.id]
                // A stored row is reused only when both hash and model match, so switching models
                // re-embeds every message.
                if (prior != null && prior.contentHash == hash && prior.model == model) continue // cache hit
                // With 500 embedded and 12 queued, the next changed message is counted as pending,
                // not queued. After a failed flush, every remaining changed message is pending
                // too.
                if (exhausted || embedded + chunk.size >= MAX_MESSAGES_PER_RUN) { pending += 1; continue }
                chunk.add(Triple(message.id, formatted.take(MAX_CHARS_PER_MESSAGE), hash))
                if (chunk.size >= BATCH_SIZE) if (!flush()) exhausted = true
            }
            // Sends the last partial chunk; its result is ignored because a failure already adds
            // to pending.
            if (!exhausted) flush()
            RunSummary(skipped = false, providerId = provider.id, embedded = embedded, pending = pending)
        }
    }

    companion object {
        private const val TAG = "ConversationEmbeddingIndexer"
        const val BATCH_SIZE = 16
        const val MAX_MESSAGES_PER_RUN = 512
        const val MAX_CHARS_PER_MESSAGE = 2_000
    }
}
