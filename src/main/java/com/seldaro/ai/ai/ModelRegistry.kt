/*
 * Holds a fixed, in-memory catalogue of language and image models keyed by id, and answers
 * lookups, cost estimates and rankings from it. Every query method reads the same private map,
 * which is built once when the object is first accessed and never changed afterwards, so results
 * depend only on the entries listed here. Callers can fetch single entries, turn one into
 * ModelCapabilities, list or filter entries by provider, capability or cost tier, rank them
 * against a search string, price a request, or pick a preferred model for a task profile.
 * Iteration follows registration order, which decides tie order and fallbacks.
 */
package com.seldaro.ai.ai

object ModelRegistry {

    /**
     * Immutable description of one model. Capability flags and prices default to off and zero, so
     * each entry only names what differs; streaming and system-prompt support default to true.
     * Prices are dollars per million tokens. The cache and long-context prices are nullable, and
     * null means no such price is recorded here. Within this object, only estimateCost reads the
     * long-context fields, and no method reads the cache prices.
     */
    data class ModelInfo(
        val id: String,
        val displayName: String,
        val provider: String,
        val contextWindowTokens: Int,
        val supportsTools: Boolean = false,
        val supportsVision: Boolean = false,
        val supportsStreaming: Boolean = true,
        val supportsSystemPrompt: Boolean = true,
        val supportsAudio: Boolean = false,
        val supportsVideo: Boolean = false,
        val supportsDocuments: Boolean = false,
        val supportsImageGeneration: Boolean = false,
        val inputPricePerMToken: Double = 0.0,
        val outputPricePerMToken: Double = 0.0,
        val cacheWritePricePerMToken: Double? = null,
        val cacheReadPricePerMToken: Double? = null,
        val isReasoningModel: Boolean = false,
        /** Token-count threshold above which pricing steps up to the long-context tier. */
        val longContextThresholdTokens: Int? = null,
        val longContextInputPricePerMToken: Double? = null,
        val longContextOutputPricePerMToken: Double? = null,
        val notes: String = ""
    )

    /**
     * buildMap keeps insertion order, so getAll, the filters, search ties and the cheap
     * recommendation all see entries in the order written below. Each key must equal the entry's
     * id, because lookups go through the key while results report the id. put replaces an existing
     * key, so a repeated id would silently keep only the later entry.
     */
    private val models: Map<String, ModelInfo> = buildMap {
        // --- Anthropic ---
        put("claude-opus-4-8", ModelInfo(
            id = "claude-opus-4-8",
            displayName = "Claude Opus 4.8",
            provider = "anthropic",
            contextWindowTokens = 1_000_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 5.0,
            outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 5.0 * 1.25,
            cacheReadPricePerMToken = 5.0 * 0.1,
            notes = "Current flagship reasoning model; 1M context"
        ))
        put("claude-opus-4-7", ModelInfo(
            id = "claude-opus-4-7",
            displayName = "Claude Opus 4.7",
            provider = "anthropic",
            contextWindowTokens = 1_000_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 5.0,
            outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 5.0 * 1.25,
            cacheReadPricePerMToken = 5.0 * 0.1,
            notes = "1M context"
        ))
        /**
         * This dated key repeats the claude-opus-4-7 values as a separate entry, so both ids
         * resolve independently and a change to one does not reach the other.
         */
        put("claude-opus-4-7-20250520", ModelInfo(
            id = "claude-opus-4-7-20250520",
            displayName = "Claude Opus 4.7 (2025-05-20)",
            provider = "anthropic",
            contextWindowTokens = 1_000_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 5.0,
            outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 5.0 * 1.25,
            cacheReadPricePerMToken = 5.0 * 0.1,
            notes = "Dated Opus 4.7 snapshot"
        ))
        put("claude-opus-4-6", ModelInfo(
            id = "claude-opus-4-6",
            displayName = "Claude Opus 4.6",
            provider = "anthropic",
            contextWindowTokens = 1000000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 5.0,
            outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 5.0 * 1.25,
            cacheReadPricePerMToken = 5.0 * 0.1,
            notes = "Flagship reasoning model"
        ))
        put("claude-opus-4-5", ModelInfo(
            id = "claude-opus-4-5",
            displayName = "Claude Opus 4.5",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 5.0,
            outputPricePerMToken = 25.0,
            cacheWritePricePerMToken = 5.0 * 1.25,
            cacheReadPricePerMToken = 5.0 * 0.1
        ))
        /**
         * The same cache ratios applied to an input price of 15.0 give a write price of 18.75 and
         * a read price of 1.5.
         */
        put("claude-opus-4-1", ModelInfo(
            id = "claude-opus-4-1",
            displayName = "Claude Opus 4.1",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 15.0,
            outputPricePerMToken = 75.0,
            cacheWritePricePerMToken = 15.0 * 1.25,
            cacheReadPricePerMToken = 15.0 * 0.1,
            notes = "Deprecated 2026-04-14; prefer claude-opus-4-7"
        ))
        /**
         * The cache read price is the literal 0.3, which equals 3.0 * 0.1. It follows the same
         * ratio as the derived entries but will not change if the input price is edited.
         */
        put("claude-sonnet-4-6", ModelInfo(
            id = "claude-sonnet-4-6",
            displayName = "Claude Sonnet 4.6",
            provider = "anthropic",
            contextWindowTokens = 1_000_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            inputPricePerMToken = 3.0,
            outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.0 * 1.25,
            cacheReadPricePerMToken = 0.3
        ))
        put("claude-sonnet-4-5", ModelInfo(
            id = "claude-sonnet-4-5",
            displayName = "Claude Sonnet 4.5",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            inputPricePerMToken = 3.0,
            outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.0 * 1.25,
            cacheReadPricePerMToken = 0.3
        ))
        put("claude-haiku-4-5", ModelInfo(
            id = "claude-haiku-4-5",
            displayName = "Claude Haiku 4.5",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            inputPricePerMToken = 1.0,
            outputPricePerMToken = 5.0,
            cacheWritePricePerMToken = 1.0 * 1.25,
            cacheReadPricePerMToken = 1.0 * 0.1
        ))
        /**
         * Both cache prices are literals here: 1.0 is 1.25 times the 0.8 input price and 0.08 is
         * 0.1 times it.
         */
        put("claude-3-5-haiku-latest", ModelInfo(
            id = "claude-3-5-haiku-latest",
            displayName = "Claude 3.5 Haiku",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            inputPricePerMToken = 0.8,
            outputPricePerMToken = 4.0,
            cacheWritePricePerMToken = 1.0,
            cacheReadPricePerMToken = 0.08,
            notes = "Retired on Claude API 2026-02-19; available on Bedrock/Vertex only"
        ))
        put("claude-3-7-sonnet-latest", ModelInfo(
            id = "claude-3-7-sonnet-latest",
            displayName = "Claude 3.7 Sonnet",
            provider = "anthropic",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            supportsDocuments = true,
            inputPricePerMToken = 3.0,
            outputPricePerMToken = 15.0,
            cacheWritePricePerMToken = 3.0 * 1.25,
            cacheReadPricePerMToken = 0.3,
            notes = "Retired on Claude API 2026-02-19; prefer claude-sonnet-4-6"
        ))

        // --- OpenAI ---
        put("gpt-4.1-nano", ModelInfo(
            id = "gpt-4.1-nano",
            displayName = "GPT-4.1 Nano",
            provider = "openai",
            contextWindowTokens = 1_047_576,
            supportsTools = true,
            supportsVision = true,
            inputPricePerMToken = 0.1,
            outputPricePerMToken = 0.4
        ))
        put("gpt-4o", ModelInfo(
            id = "gpt-4o",
            displayName = "GPT-4o",
            provider = "openai",
            contextWindowTokens = 128_000,
            supportsTools = true,
            supportsVision = true,
            inputPricePerMToken = 2.5,
            outputPricePerMToken = 10.0
        ))
        put("gpt-4o-mini", ModelInfo(
            id = "gpt-4o-mini",
            displayName = "GPT-4o Mini",
            provider = "openai",
            contextWindowTokens = 128_000,
            supportsTools = true,
            supportsVision = true,
            inputPricePerMToken = 0.15,
            outputPricePerMToken = 0.6
        ))
        put("o1", ModelInfo(
            id = "o1",
            displayName = "o1",
            provider = "openai",
            contextWindowTokens = 200_000,
            supportsVision = true,
            isReasoningModel = true,
            inputPricePerMToken = 15.0,
            outputPricePerMToken = 60.0
        ))
        put("o1-mini", ModelInfo(
            id = "o1-mini",
            displayName = "o1-mini",
            provider = "openai",
            contextWindowTokens = 128_000,
            isReasoningModel = true,
            inputPricePerMToken = 3.0,
            outputPricePerMToken = 12.0
        ))
        put("o1-preview", ModelInfo(
            id = "o1-preview",
            displayName = "o1 Preview",
            provider = "openai",
            contextWindowTokens = 128_000,
            isReasoningModel = true,
            inputPricePerMToken = 15.0,
            outputPricePerMToken = 60.0,
            notes = "Preview snapshot of o1"
        ))
        put("o3", ModelInfo(
            id = "o3",
            displayName = "o3",
            provider = "openai",
            contextWindowTokens = 200_000,
            supportsTools = true,
            supportsVision = true,
            isReasoningModel = true,
            inputPricePerMToken = 10.0,
            outputPricePerMToken = 40.0
        ))
        put("o3-mini", ModelInfo(
            id = "o3-mini",
            displayName = "o3-mini",
            provider = "openai",
            contextWindowTokens = 200_000,
            supportsTools = true,
            isReasoningModel = true,
            inputPricePerMToken = 1.1,
            outputPricePerMToken = 4.4
        ))
        /**
         * With zero token prices, estimateCost returns 0.0 for any token counts and costTier puts
         * this entry in FREE.
         */
        put("gpt-image-1", ModelInfo(
            id = "gpt-image-1",
            displayName = "GPT Image 1",
            provider = "openai",
            contextWindowTokens = 0,
            supportsImageGeneration = true,
            notes = "Image generation only; billed per image, reached via ImageGenerator"
        ))

        // --- Google ---
        put("gemini-2.0-flash", ModelInfo(
            id = "gemini-2.0-flash",
            displayName = "Gemini 2.0 Flash",
            provider = "google",
            contextWindowTokens = 1_048_576,
            supportsTools = true,
            supportsVision = true,
            supportsAudio = true,
            supportsVideo = true,
            supportsDocuments = true,
            inputPricePerMToken = 0.1,
            outputPricePerMToken = 0.4
        ))
        put("gemini-2.5-flash", ModelInfo(
            id = "gemini-2.5-flash",
            displayName = "Gemini 2.5 Flash",
            provider = "google",
            contextWindowTokens = 1_048_576,
            supportsTools = true,
            supportsVision = true,
            supportsAudio = true,
            supportsVideo = true,
            supportsDocuments = true,
            inputPricePerMToken = 0.3,
            outputPricePerMToken = 2.5
        ))
        /**
         * This is the only entry with long-context fields. estimateCost switches both prices to
         * 2.5 and 15.0 once input exceeds 200,000 tokens.
         */
        put("gemini-2.5-pro", ModelInfo(
            id = "gemini-2.5-pro",
            displayName = "Gemini 2.5 Pro",
            provider = "google",
            contextWindowTokens = 1_048_576,
            supportsTools = true,
            supportsVision = true,
            supportsAudio = true,
            supportsVideo = true,
            supportsDocuments = true,
            isReasoningModel = true,
            inputPricePerMToken = 1.25,
            outputPricePerMToken = 10.0,
            longContextThresholdTokens = 200_000,
            longContextInputPricePerMToken = 2.5,
            longContextOutputPricePerMToken = 15.0,
            notes = "Base prices reflect <=200k context tier; >200k tier (2x) modelled via longContext* fields"
        ))
        /**
         * Like the other image entry, it has no token prices, so it also falls in the FREE cost
         * tier.
         */
        put("gemini-2.5-flash-image", ModelInfo(
            id = "gemini-2.5-flash-image",
            displayName = "Gemini 2.5 Flash Image",
            provider = "google",
            contextWindowTokens = 32_768,
            supportsImageGeneration = true,
            notes = "Image generation; reached via ImageGenerator"
        ))

        // --- DeepSeek ---
        put("deepseek-chat", ModelInfo(
            id = "deepseek-chat",
            displayName = "DeepSeek-V3",
            provider = "deepseek",
            contextWindowTokens = 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.27,
            outputPricePerMToken = 1.1
        ))
        put("deepseek-reasoner", ModelInfo(
            id = "deepseek-reasoner",
            displayName = "DeepSeek-R1",
            provider = "deepseek",
            contextWindowTokens = 64_000,
            isReasoningModel = true,
            inputPricePerMToken = 0.55,
            outputPricePerMToken = 2.19
        ))

        // --- Groq ---
        put("llama-3.3-70b-versatile", ModelInfo(
            id = "llama-3.3-70b-versatile",
            displayName = "Llama 3.3 70B (Groq)",
            provider = "groq",
            contextWindowTokens = 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.59,
            outputPricePerMToken = 0.79
        ))
        put("llama-3.1-8b-instant", ModelInfo(
            id = "llama-3.1-8b-instant",
            displayName = "Llama 3.1 8B Instant (Groq)",
            provider = "groq",
            contextWindowTokens = 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.05,
            outputPricePerMToken = 0.08
        ))
        put("gemma2-9b-it", ModelInfo(
            id = "gemma2-9b-it",
            displayName = "Gemma 2 9B (Groq)",
            provider = "groq",
            contextWindowTokens = 8_192,
            inputPricePerMToken = 0.2,
            outputPricePerMToken = 0.2
        ))
        put("llama-3.3-70b-specdec", ModelInfo(
            id = "llama-3.3-70b-specdec",
            displayName = "Llama 3.3 70B SpecDec (Groq)",
            provider = "groq",
            contextWindowTokens = 8_192,
            supportsTools = true,
            inputPricePerMToken = 0.59,
            outputPricePerMToken = 0.99,
            notes = "Deprecated on Groq — prefer llama-3.3-70b-versatile"
        ))

        // --- Mistral ---
        put("mistral-large-latest", ModelInfo(
            id = "mistral-large-latest",
            displayName = "Mistral Large",
            provider = "mistral",
            contextWindowTokens = 262_144,
            supportsTools = true,
            inputPricePerMToken = 0.5,
            outputPricePerMToken = 1.5,
            notes = "Alias resolves to Mistral Large 3 (v25.12); verified 2026-09-01"
        ))
        put("codestral-latest", ModelInfo(
            id = "codestral-latest",
            displayName = "Codestral",
            provider = "mistral",
            contextWindowTokens = 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.3,
            outputPricePerMToken = 0.9
        ))
        put("codestral-2501", ModelInfo(
            id = "codestral-2501",
            displayName = "Codestral 2501",
            provider = "mistral",
            contextWindowTokens = 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.3,
            outputPricePerMToken = 0.9
        ))
        put("codestral-2508", ModelInfo(
            id = "codestral-2508",
            displayName = "Codestral 2508",
            provider = "mistral",
            contextWindowTokens = 256_000,
            supportsTools = true,
            inputPricePerMToken = 0.3,
            outputPricePerMToken = 0.9
        ))
        put("mistral-small-latest", ModelInfo(
            id = "mistral-small-latest",
            displayName = "Mistral Small",
            provider = "mistral",
            contextWindowTokens = 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.2,
            outputPricePerMToken = 0.6
        ))
        put("open-mistral-nemo", ModelInfo(
            id = "open-mistral-nemo",
            displayName = "Mistral Nemo",
            provider = "mistral",
            contextWindowTokens = 128_000,
            supportsTools = true,
            inputPricePerMToken = 0.15,
            outputPricePerMToken = 0.15
        ))
    }

    /**
     * Plain map lookup with no trimming or case folding, so the id must match a key exactly or the
     * result is null.
     */
    fun get(modelId: String): ModelInfo? = models[modelId]

    /**
     * Maps a registry entry down to [ModelCapabilities], or null if the model is unknown.
     */
    fun capabilitiesFor(modelId: String): ModelCapabilities? {
        // An unknown id returns null before any conversion is attempted.
        val info = models[modelId] ?: return null
        // Only the flags, the context window and the base prices are carried over. Cache prices,
        // long-context pricing, the reasoning flag, notes and display fields are dropped, so
        // callers that need those must use get.
        return ModelCapabilities(
            contextWindowTokens = info.contextWindowTokens,
            supportsTools = info.supportsTools,
            supportsVision = info.supportsVision,
            supportsStreaming = info.supportsStreaming,
            supportsSystemPrompt = info.supportsSystemPrompt,
            supportsAudio = info.supportsAudio,
            supportsVideo = info.supportsVideo,
            supportsDocuments = info.supportsDocuments,
            supportsImageGeneration = info.supportsImageGeneration,
            inputPricePerMToken = info.inputPricePerMToken,
            outputPricePerMToken = info.outputPricePerMToken
        )
    }

    /**
     * toList builds a new list, so each caller gets its own snapshot of the entries in
     * registration order.
     */
    fun getAll(): List<ModelInfo> = models.values.toList()

    /**
     * The comparison is exact and case-sensitive, so an upper-cased provider name returns an empty
     * list.
     */
    fun getByProvider(provider: String): List<ModelInfo> =
        models.values.filter { it.provider == provider }

    /**
     * Checks key membership only; the result matches get(modelId) != null.
     */
    fun isKnown(modelId: String): Boolean = modelId in models

    /**
     * Estimates the dollar cost of a single request, applying the long-context
     * pricing tier when [inputTokens] crosses [ModelInfo.longContextThresholdTokens].
     *
     * @return estimated cost in dollars, or null if the model is unknown.
     */
    fun estimateCost(modelId: String, inputTokens: Int, outputTokens: Int): Double? {
        // An unknown id yields null rather than 0.0, so a caller can tell a missing model apart
        // from a zero-priced one.
        val info = models[modelId] ?: return null
        val threshold = info.longContextThresholdTokens
        // The comparison is strict. Exactly 200,000 input tokens on gemini-2.5-pro stays on base
        // prices, and 200,001 moves to the higher tier. Models without a threshold never enter the
        // tier, and output tokens play no part in choosing it.
        val isLongContext = threshold != null && inputTokens > threshold

        val inputPrice = if (isLongContext) {
            // Each tier price falls back to its base price on its own, so a threshold with only
            // one long-context price set would raise only that side.
            info.longContextInputPricePerMToken ?: info.inputPricePerMToken
        } else {
            info.inputPricePerMToken
        }
        val outputPrice = if (isLongContext) {
            info.longContextOutputPricePerMToken ?: info.outputPricePerMToken
        } else {
            info.outputPricePerMToken
        }

        // Token counts are Int but are multiplied by Double prices, so the products are Doubles
        // and cannot overflow Int. The chosen tier prices the whole request, not just the tokens
        // past the threshold. For gemini-2.5-pro, 250,000 input and 10,000 output tokens give
        // (250,000 * 2.5 + 10,000 * 15.0) / 1,000,000 = 0.775, while 100,000 input and the same
        // output give (125,000 + 100,000) / 1,000,000 = 0.225.
        return (inputTokens * inputPrice + outputTokens * outputPrice) / 1_000_000.0
    }

    /**
     * Buckets are ordered from lowest to highest input price. getByCostTier and the cheap
     * recommendation both read them.
     */
    enum class CostTier { FREE, CHEAP, MODERATE, EXPENSIVE, PREMIUM }

    /**
     * Declared as a member extension, so it can only be called inside this object or in a scope
     * with ModelRegistry as receiver, such as with(ModelRegistry). Only the input price decides
     * the tier; the output price is ignored.
     */
    fun ModelInfo.costTier(): CostTier = when {
        // Branches are tested top to bottom, and each upper bound is exclusive: 0.15 is CHEAP, 0.2
        // is MODERATE, 1.0 is EXPENSIVE and 5.0 is PREMIUM. Exact equality with 0.0 matches the
        // zero default of unpriced entries.
        inputPricePerMToken == 0.0 -> CostTier.FREE
        inputPricePerMToken < 0.2 -> CostTier.CHEAP
        inputPricePerMToken < 1.0 -> CostTier.MODERATE
        inputPricePerMToken < 5.0 -> CostTier.EXPENSIVE
        else -> CostTier.PREMIUM
    }

    /**
     * Pairs a model with its best field score, so search can sort once and then drop the score.
     */
    private data class Scored(val model: ModelInfo, val score: Int)

    /**
     * Scores a single candidate string against the query and returns the points
     * awarded: 100 for an exact match, 80 for a prefix match, 60 for a substring
     * match, and 0 when it does not match. The query must already be trimmed and
     * lowercased; [candidate] is lowercased here.
     */
    private fun scoreField(query: String, candidate: String): Int {
        /**
         * lowercase() uses the invariant locale, so matching does not change with the device
         * language.
         */
        val field = candidate.lowercase()
        return when {
            // The checks run strongest first, so each field earns only its highest applicable
            // score. An empty notes string can neither equal nor contain a non-blank query, so
            // notes count only when they are set.
            field == query -> 100
            field.startsWith(query) -> 80
            field.contains(query) -> 60
            else -> 0
        }
    }

    /**
     * Performs a case-insensitive search over each model's id, display name,
     * provider and notes, and returns matching models ranked by score.
     *
     * Scoring: a field exactly equal to the query scores 100, a field that starts
     * with the query scores 80, a field containing the query scores 60, and no
     * match scores 0. A model's overall score is the maximum across those
     * fields. Models scoring 0 are excluded.
     *
     * A blank (or whitespace-only) query matches everything, so every model is
     * returned.
     *
     * Results are sorted by score descending, ties broken by [ModelInfo.provider]
     * ascending.
     */
    fun search(query: String): List<ModelInfo> {
        // This returns early in registration order without scoring, because an empty query would
        // otherwise be a prefix of every field.
        if (query.isBlank()) return getAll()
        // Normalising once here lets scoreField assume a trimmed, lowercased query; only the
        // candidate side is lowercased on each call.
        val normalized = query.trim().lowercase()

        // For example, the query "Codestral" normalises to "codestral". The Codestral entry's
        // display name matches exactly for 100, while codestral-2501 and codestral-2508 reach only
        // 80 through id and display-name prefixes, so the alias entry ranks first. Equal scores
        // within one provider keep registration order because sortedWith is stable.
        return models.values
            .mapNotNull { model ->
                val score = maxOf(
                    scoreField(normalized, model.id),
                    scoreField(normalized, model.displayName),
                    scoreField(normalized, model.provider),
                    scoreField(normalized, model.notes)
                )
                // Scores are combined with a maximum, not a sum, so a model matching several
                // fields ranks no higher than one that matches its best field equally well.
                if (score > 0) Scored(model, score) else null
            }
            .sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.model.provider })
            .map { it.model }
    }

    /**
     * Returns models that offer every requested capability. Capability names:
     * "vision", "tools", "streaming", and "reasoning".
     * Unrecognised capability names match nothing, so passing an unknown name
     * causes no model to qualify.
     */
    fun filterByCapability(vararg capabilities: String): List<ModelInfo> =
        models.values.filter { model ->
            capabilities.all { capability ->
                when (capability.lowercase()) {
                    "vision" -> model.supportsVision
                    "tools" -> model.supportsTools
                    "reasoning" -> model.isReasoningModel
                    "streaming" -> model.supportsStreaming
                    else -> false
                }
            }
        }

    /**
     * The tier is recomputed for every entry on each call, and results keep registration order.
     */
    fun getByCostTier(tier: CostTier): List<ModelInfo> =
        models.values.filter { it.costTier() == tier }

    /**
     * Recommends a registered model for a named task profile, or null if the
     * task is unknown or none of its preferred models is registered.
     */
    fun recommendFor(task: String): ModelInfo? {
        // Task names are lowercased first, so "Code" and "code" choose the same list. Each list is
        // an ordered fallback chain. The cheap profile instead returns directly from the when,
        // taking FREE models before CHEAP ones in registration order, and an unknown task returns
        // null.
        val preferredIds = when (task.lowercase()) {
            "chat" -> listOf("claude-sonnet-4-6", "gpt-4o", "gemini-2.5-flash")
            "reasoning" -> listOf("claude-opus-4-7", "o1", "claude-opus-4-6", "deepseek-reasoner", "gemini-2.5-pro")
            "code" -> listOf("codestral-latest", "deepseek-chat", "claude-sonnet-4-6", "gpt-4o")
            "fast" -> listOf("llama-3.1-8b-instant", "claude-haiku-4-5", "gpt-4o-mini")
            "cheap" -> return (getByCostTier(CostTier.FREE) + getByCostTier(CostTier.CHEAP)).firstOrNull()
            else -> return null
        }
        // firstNotNullOfOrNull returns the first id in the list that is registered and skips any
        // that are not. With the entries above, "reasoning" yields claude-opus-4-7 and "fast"
        // yields llama-3.1-8b-instant.
        return preferredIds.firstNotNullOfOrNull { models[it] }
    }
}
