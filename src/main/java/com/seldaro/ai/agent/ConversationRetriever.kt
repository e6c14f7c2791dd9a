package com.seldaro.ai.agent

import com.seldaro.ai.ai.EmbeddingProviderRegistry
import com.seldaro.ai.ai.TokenEstimator
import com.seldaro.ai.db.AppDataRepository
import com.seldaro.ai.db.VectorCodec
import com.seldaro.ai.indexer.cosineSimilarity
import com.seldaro.ai.indexer.reciprocalRankFusion
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cross-turn / cross-session recall. On-demand retrieval of past turns that
 * are NOT already resident in the current model window, returned as a compact
 * [HEADER_PREFIX] block.
 *
 * Flow: cosine over turn embeddings + keyword search → Reciprocal Rank Fusion
 * → recency tie-break → dedupe near-duplicates → token-budget pack.
 * Deterministic given fixed inputs.
 */
class ConversationRetriever(
    private val repository: AppDataRepository,
    private val registry: EmbeddingProviderRegistry,
    /** Optional redaction applied to the final block. */
    private val redactor: (suspend (String) -> String)? = null,
) {
    data class RecallRequest(
        val conversationId: String,
        val query: String,
        /** Turn (message) ids already resident in the current prompt. */
        val residentIds: Set<String> = emptySet(),
        val budgetTokens: Int = DEFAULT_RECALL_BUDGET_TOKENS,
        val maxTurns: Int = DEFAULT_MAX_TURNS,
        val model: String = "gpt-4o",
        /** When true, include matching turns from OTHER conversations. */
        val crossSession: Boolean = false,
        val businessId: String = "",
    )

    data class RecalledTurn(
        val turnId: String,
        val seq: Long,
        val conversationId: String,
        val userText: String,
        val assistantText: String,
        val score: Double,
    )

    data class RecallResult(
        val blockText: String,
        val turns: List<RecalledTurn>,
        val usedSemantic: Boolean,
        val crossSession: Boolean,
    )

    private val _lastRecall = MutableStateFlow<RecallTrace?>(null)
    /** What the last recall injected. */
    val lastRecall: StateFlow<RecallTrace?> = _lastRecall.asStateFlow()
    fun resetLastRecall() { _lastRecall.value = null }

    data class RecallTrace(
        val recalledTurns: Int,
        val usedSemantic: Boolean,
        val crossSession: Boolean,
    )

    suspend fun recall(req: RecallRequest): RecallResult? {
        if (req.query.isBlank()) return null
        val scope = if (req.crossSession) null else req.conversationId
        // Cross-session recall is scoped to the request's business.
        val scopeBiz = if (req.crossSession) req.businessId else null
        val rows = runCatching { repository.listMessageEmbeddings(scope, scopeBiz) }.getOrElse { emptyList() }
        // Resident messages are already in the model window.
        val candidates = rows.filter { it.messageId !in req.residentIds }
        val allowedConversations = candidates.mapTo(HashSet()) { it.conversationId }

        // message_id → metadata + decoded vector.
        val meta = HashMap<String, MsgMeta>(candidates.size)
        for (r in candidates) {
            val v = runCatching { VectorCodec.decode(r.vector) }.getOrNull()
            // A vector that fails to decode or whose length disagrees with dims is dropped. The
            // row is kept, so its content can still come through keyword hits.
            val vec = if (v != null && v.size == r.dims.toInt()) v else null
            meta[r.messageId] = MsgMeta(
                id = r.messageId, conversationId = r.conversationId, turnId = r.turnId,
                seq = r.seq, role = r.role, content = r.content, vector = vec,
            )
        }

        // Semantic ranking. Skipped silently if no embedder is active (keyword-only).
        val provider = registry.active()
        var usedSemantic = false
        val semanticIds = mutableListOf<String>()
        if (provider != null) {
            // The query is cut to 2000 chars before embedding. Any embedding failure leaves
            // usedSemantic false and ranking falls back to keyword plus recency.
            val qvec = runCatching { provider.embed(listOf(req.query.take(2_000))).firstOrNull() }.getOrNull()
            if (qvec != null) {
                usedSemantic = true
                val ranked = candidates.mapNotNull { r ->
                    val m = meta[r.messageId] ?: return@mapNotNull null
                    val vec = m.vector ?: return@mapNotNull null
                    // Stored vectors from another model, or with another dimension, are not
                    // comparable with the query vector and are left out of semantic ranking.
                    if (r.model != provider.model || r.dims.toInt() != qvec.size) return@mapNotNull null
                    val s = cosineSimilarity(qvec, vec)
                    // Other conversations need a stricter match (0.45) than the current one
                    // (0.25).
                    val floor = if (req.crossSession) CROSS_SESSION_MIN_COSINE else 0.25
                    if (s >= floor) r.messageId to s else null
                }.sortedByDescending { it.second }
                semanticIds += ranked.map { it.first }
            }
        }

        // Keyword ranking.
        val lexical = runCatching {
            repository.searchConversationMessages(req.query, scope, KEYWORD_LIMIT)
        }.getOrElse { emptyList() }
            .filter { it.id !in req.residentIds }
            .filter { !req.crossSession || it.conversationId in allowedConversations }
        // Merge lexical hits into the meta map too (they may not have embeddings,
        // but still need content for the final window).
        for (h in lexical) {
            if (meta[h.id] == null) {
                meta[h.id] = MsgMeta(h.id, h.conversationId, h.turnId, h.seq, h.role, h.content, null)
            }
        }
        val lexicalIds = lexical.map { it.id }

        // Recency rank over the semantic and keyword hits, newest first, so
        // recency breaks ties between otherwise-equal ranks.
        val hitIds = (semanticIds + lexicalIds).toHashSet()
        /**
         * Only messages that are already hits are ranked by recency, so recency alone never brings
         * in an unmatched message.
         */
        val recencyIds = meta.values
            .filter { it.id in hitIds }
            .sortedByDescending { it.seq }
            .map { it.id }

        // ── Score: Reciprocal Rank Fusion ─────────────────────────────────────
        val fused = reciprocalRankFusion(listOf(semanticIds, lexicalIds, recencyIds))
        if (fused.isEmpty()) {
            // Clears the trace so lastRecall does not keep showing an earlier recall.
            _lastRecall.value = null
            return null
        }

        // ── Collapse message-level hits to whole (user,assistant) turns ──────
        // A turn scores as the best of its two messages.
        val turnScore = LinkedHashMap<String, Double>() // turnId → best fused score
        /**
         * Iterating in descending score order means the first message seen for a turn already
         * holds its best score. LinkedHashMap keeps that order.
         */
        for ((msgId, score) in fused.entries.sortedByDescending { it.value }) {
            val m = meta[msgId] ?: continue
            // Rows with an empty turn_id are keyed by their own message id so
            // they don't all collapse into one "" turn.
            val key = m.turnId.ifBlank { msgId }
            val prev = turnScore[key]
            if (prev == null || score > prev) turnScore[key] = score
        }
        val turnMessages = LinkedHashMap<String, MutableList<MsgMeta>>()
        for (m in meta.values) {
            // Must use the same key rule as turnScore (blank turnId falls back to the message id),
            // or scored turns would find no messages.
            val key = if (m.turnId.isBlank()) m.id else m.turnId
            turnMessages.getOrPut(key) { mutableListOf() }.add(m)
        }

        // ── Rank turns, dedupe, budget-pack ──────────────────────────────────
        val packed = mutableListOf<RecalledTurn>()
        val packedVectors = mutableListOf<FloatArray>()
        var tokens = 0
        for ((turnId, score) in turnScore.entries.sortedByDescending { it.value }) {
            if (packed.size >= req.maxTurns) break
            val msgs = turnMessages[turnId].orEmpty()
            val userMsg = msgs.firstOrNull { it.role == "USER" }
            val asstMsg = msgs.firstOrNull { it.role == "ASSISTANT" }
            val userText = userMsg?.content?.let(::truncateMiddle).orEmpty()
            val asstText = asstMsg?.content?.let(::truncateMiddle).orEmpty()
            // Turns with no USER or ASSISTANT text are skipped without using a maxTurns slot.
            if (userText.isBlank() && asstText.isBlank()) continue

            // Near-duplicate collapse against already-packed turns.
            val turnVec = (userMsg?.vector ?: asstMsg?.vector)
            // The size check keeps cosine from comparing vectors of different lengths; a skipped
            // turn does not count toward maxTurns or the token budget.
            if (turnVec != null && packedVectors.any { it.size == turnVec.size && cosineSimilarity(it, turnVec) > NEAR_DUP_COSINE }) continue

            val anchor = (userMsg ?: asstMsg)
            val seq = anchor?.seq ?: 0L
            val convId = anchor?.conversationId ?: req.conversationId
            val block = renderTurn(seq, userText, asstText, foreign = req.crossSession && convId != req.conversationId)
            // Cost covers only the rendered turn. The header and blank-line separators are not
            // counted, so the final block can run slightly over budgetTokens.
            val cost = TokenEstimator.estimate(block, req.model)
            // Stops at the first turn that would overflow the budget rather than trying smaller
            // ones later. The packed.isNotEmpty() guard means the top turn is always kept, even
            // when it alone exceeds budgetTokens.
            if (tokens + cost > req.budgetTokens && packed.isNotEmpty()) break

            packed += RecalledTurn(
                turnId = turnId,
                seq = seq,
                conversationId = convId,
                userText = userText,
                assistantText = asstText,
                score = score,
            )
            turnVec?.let(packedVectors::add)
            tokens += cost
        }
        if (packed.isEmpty()) {
            _lastRecall.value = null
            return null
        }

        // Re-emit in chronological order for readable recall.
        val ordered = packed.sortedBy { it.seq }
        val block = buildString {
            // For example, 1 gives "(1 turn)" and 3 gives "(3 turns)".
            append(HEADER_PREFIX).append(ordered.size).append(if (ordered.size == 1) " turn)\n\n" else " turns)\n\n")
            for (t in ordered) {
                val foreign = req.crossSession && t.conversationId != req.conversationId
                append(renderTurn(t.seq, t.userText, t.assistantText, foreign)).append("\n\n")
            }
        }.trimEnd()

        val finalBlock = redactor?.let { r ->
            runCatching { r(block) }.getOrElse {
                _lastRecall.value = null
                return null
            }
        } ?: block
        _lastRecall.value = RecallTrace(ordered.size, usedSemantic, req.crossSession)
        return RecallResult(finalBlock, ordered, usedSemantic, req.crossSession)
    }

    /** Recall as plain text, with a fallback message when nothing was found. */
    suspend fun recallText(req: RecallRequest): String =
        recall(req)?.blockText ?: "No relevant earlier conversation found for that query."

    private fun renderTurn(seq: Long, userText: String, asstText: String, foreign: Boolean): String = buildString {
        append("— turn @").append(seq)
        if (foreign) append(" (another chat)")
        append('\n')
        if (userText.isNotBlank()) append("USER: ").append(userText).append('\n')
        if (asstText.isNotBlank()) append("ASSISTANT: ").append(asstText)
    }.trimEnd()

    /** Long messages keep head+tail with an ellipsis in between. */
    private fun truncateMiddle(text: String): String {
        val cap = PER_MESSAGE_CHARS
        return if (text.length <= cap) text.trim()
        else (text.take(cap * 2 / 3) + " … " + text.takeLast(cap / 3)).trim()
    }

    private data class MsgMeta(
        val id: String,
        val conversationId: String,
        val turnId: String,
        val seq: Long,
        val role: String,
        val content: String,
        val vector: FloatArray?,
    )

    companion object {
        /** Leading header of the recall block. */
        const val HEADER_PREFIX = "## RECALLED EARLIER CONTEXT ("

        const val DEFAULT_RECALL_BUDGET_TOKENS = 6_000
        const val DEFAULT_MAX_TURNS = 6
        const val KEYWORD_LIMIT = 20L
        const val PER_MESSAGE_CHARS = 1_500
        const val CROSS_SESSION_MIN_COSINE = 0.45
        const val NEAR_DUP_COSINE = 0.92
    }
}
