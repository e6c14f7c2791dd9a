package com.seldaro.ai.ai.routing

import com.seldaro.ai.ai.LocalModelCatalog
import com.seldaro.ai.ai.ModelTask
import com.seldaro.ai.ai.TokenEstimator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Client-side smart router. No IO, no logging, no clock.
 *
 * The decision tree:
 *
 * 1. If the organization locked local-only, the policy is forced to
 *    [RoutingPolicy.LOCAL_ONLY]. If the policy is narrow
 *    ([RoutingPolicy.LOCAL_ONLY] / [RoutingPolicy.CLOUD_ONLY]), the answer is
 *    decided by the policy and the heuristics are used only to pick *which*
 *    provider in that lane.
 *
 * 2. Otherwise we tally votes from simple signals:
 *      - total / input size in tokens                    (large → hard)
 *      - presence of any [HARD_KEYWORDS]                (refactor, architecture …)
 *      - small total size without a hard keyword         (→ trivial)
 *      - presence of any [TRIVIAL_KEYWORDS]              (rename, typo, lint …)
 *    Under [RoutingPolicy.LOCAL_PREFERRED], hard votes that are at least as
 *    many as trivial votes escalate to the cloud. Any other policy stays in the
 *    cloud, downgrading to the light lane for clearly trivial requests.
 *
 * 3. The chosen lane is resolved to a concrete provider by walking
 *    [LOCAL_PROVIDERS] / [CLOUD_PROVIDERS_HEAVY] / [CLOUD_PROVIDERS_LIGHT] in
 *    priority order and taking the first one that is healthy. If no provider in
 *    the chosen lane is healthy, the decision is [NO_HEALTHY_PROVIDER] rather
 *    than silently falling back outside the user's preference.
 */
class AutoRouter(
    private val installedLocalModelsFlow: StateFlow<Set<String>> = kotlinx.coroutines.flow.MutableStateFlow(
        emptySet(),
    ),
) {
    /**
     * Org-managed AI policy says local-only. When true, [decide] forces the local
     * lane regardless of the user's saved policy, and the UI shows it as locked.
     */
    private val _orgLocked = MutableStateFlow(false)
    val isOrgLocked: StateFlow<Boolean> = _orgLocked.asStateFlow()

    /**
     * Takes effect on the next decide call and also forces LOCAL_ONLY over a saved OFF policy.
     */
    fun setOrgLocked(locked: Boolean) {
        _orgLocked.value = locked
    }

    /**
     * Compute a routing decision.
     *
     * @param userMessage the user's raw input - analysed for task shape.
     * @param conversationContextSize rough total-token estimate of the
     *   conversation history + context cards. Added to the message size to
     *   judge whether the request is large or small.
     * @param policy the user's preference. Drives hard-LOCAL/CLOUD modes.
     * @param healthSnapshot provider id → is-the-provider-currently-healthy.
     *   A missing entry is treated as healthy.
     */
    fun decide(
        userMessage: String,
        conversationContextSize: Int,
        policy: RoutingPolicy,
        healthSnapshot: Map<String, Boolean>,
    ): RouteDecision {
        // Org-managed local-only lock overrides any user policy.
        val effectivePolicy = if (_orgLocked.value) RoutingPolicy.LOCAL_ONLY else policy
        // Checked after the org lock, so a locked organization never gets the OFF sentinel.
        if (effectivePolicy == RoutingPolicy.OFF) {
            return RouteDecision(
                providerId = OFF_SENTINEL_PROVIDER,
                modelId = "",
                rationale = "Auto-route is off — using your manual selection.",
                confidence = 1f,
            )
        }

        val inputTokens = TokenEstimator.estimate(userMessage)
        // A negative context estimate is clamped to 0, so inputTokens is never larger than
        // totalTokens.
        val totalTokens = conversationContextSize.coerceAtLeast(0) + inputTokens
        val lc = userMessage.lowercase()
        val taskClass = TaskClassifier.classify(userMessage)
        val hasHardKeyword = HARD_KEYWORDS.any { containsKeyword(lc, it) }
        val hasTrivialKeyword = TRIVIAL_KEYWORDS.any { containsKeyword(lc, it) }
        // Either limit alone marks the request large. A 4,500-token message with no history
        // counts, and so does a 100-token message on 8,000 tokens of history.
        val isLongContext = totalTokens >= LARGE_CONTEXT_TOKENS || inputTokens >= LARGE_INPUT_TOKENS
        // A hard keyword both adds a hard vote and removes this trivial vote. "refactor" in a
        // 300-token request gives hard 1, trivial 0.
        val isShortContext = totalTokens < SMALL_CONTEXT_TOKENS && !hasHardKeyword

        // Vote tallies, one vote per signal. Hard votes and trivial votes are
        // computed separately so the reason string can name what the
        // *winning* lane signalled.
        val hardVotes = (if (hasHardKeyword) 1 else 0) + (if (isLongContext) 1 else 0)
        val trivialVotes = (if (hasTrivialKeyword) 1 else 0) + (if (isShortContext) 1 else 0)
        val totalVotes = hardVotes + trivialVotes

        return when (effectivePolicy) {
            RoutingPolicy.LOCAL_ONLY -> pickLocal(
                healthSnapshot = healthSnapshot,
                rationale = when {
                    // When the org locked local-only, attribute it explicitly so the
                    // "why" is unambiguous in the UI / audit trail.
                    _orgLocked.value -> "Local-only (locked by your organization's AI policy)."
                    // The size only changes the wording here; local-only never leaves the local
                    // lane.
                    isLongContext -> "Local-only policy (context $totalTokens tok may overflow window)."
                    else -> "Local-only policy."
                },
                confidence = 1f,
            )
            RoutingPolicy.CLOUD_ONLY -> {
                // Order matters: a hard keyword or large context beats a trivial keyword, so
                // "rename across the codebase" goes to the heavy lane.
                val (preferredLane, laneReason) = when {
                    hasHardKeyword -> PROVIDER_CLOUD_HEAVY to "hard task signal"
                    isLongContext -> PROVIDER_CLOUD_HEAVY to "large context"
                    hasTrivialKeyword -> PROVIDER_CLOUD_LIGHT to "trivial task signal"
                    else -> PROVIDER_CLOUD_HEAVY to "cloud-only default"
                }
                pickCloud(
                    healthSnapshot = healthSnapshot,
                    preferredLane = preferredLane,
                    rationale = "Cloud-only policy ($laneReason).",
                    confidence = 1f,
                    taskClass = taskClass,
                )
            }
            RoutingPolicy.LOCAL_PREFERRED -> {
                // Ties go to the cloud. A trivial keyword on 9,000 tokens gives hard 1, trivial 1,
                // and escalates with confidence 0.75.
                if (hardVotes > 0 && hardVotes >= trivialVotes) {
                    val reason = when {
                        hasHardKeyword && isLongContext -> "hard task + large context"
                        hasHardKeyword -> "hard task keyword"
                        else -> "large context ($totalTokens tok)"
                    }
                    pickCloud(
                        healthSnapshot = healthSnapshot,
                        preferredLane = PROVIDER_CLOUD_HEAVY,
                        rationale = "Escalated to cloud: $reason.",
                        confidence = confidenceOf(hardVotes, totalVotes),
                        taskClass = taskClass,
                    )
                } else {
                    // With no signal at all (2,000 to 7,999 tokens, no keyword), both counts are
                    // coerced to 1 and confidence comes out 1.0 rather than 0.5.
                    pickLocal(
                        healthSnapshot = healthSnapshot,
                        rationale = if (hasTrivialKeyword) "Fast local model (trivial task)." else "Local model (within budget).",
                        confidence = confidenceOf(trivialVotes.coerceAtLeast(1), totalVotes.coerceAtLeast(1)),
                    )
                }
            }
            // Cloud-preferred, and any other policy.
            else -> {
                // Only a trivial keyword in a request under 2,000 tokens with no hard keyword
                // reaches the light lane. Here both trivial votes fire, so confidence is 1.0.
                if (hasTrivialKeyword && isShortContext && !hasHardKeyword && !isLongContext) {
                    pickCloud(
                        healthSnapshot = healthSnapshot,
                        preferredLane = PROVIDER_CLOUD_LIGHT,
                        rationale = "Downgraded to fast cloud model (trivial task).",
                        confidence = confidenceOf(trivialVotes, totalVotes),
                        taskClass = taskClass,
                    )
                } else {
                    val reason = when {
                        hasHardKeyword && isLongContext -> "hard task + large context"
                        hasHardKeyword -> "hard task keyword"
                        isLongContext -> "large context ($totalTokens tok)"
                        else -> "cloud-preferred default"
                    }
                    pickCloud(
                        healthSnapshot = healthSnapshot,
                        preferredLane = PROVIDER_CLOUD_HEAVY,
                        rationale = "Cloud model: $reason.",
                        confidence = if (hardVotes == 0) 0.5f else confidenceOf(hardVotes, totalVotes),
                        taskClass = taskClass,
                    )
                }
            }
        }
    }

    // --- Lane resolution ---

    private fun pickLocal(
        healthSnapshot: Map<String, Boolean>,
        rationale: String,
        confidence: Float,
    ): RouteDecision {
        // Walks LOCAL_PROVIDERS in order. A provider absent from the snapshot counts as healthy
        // and can be picked.
        val provider = LOCAL_PROVIDERS.firstOrNull { isHealthy(healthSnapshot, it) }
            ?: return RouteDecision(
                providerId = NO_HEALTHY_PROVIDER,
                modelId = "",
                rationale = "No healthy local provider available.",
                confidence = 0f,
            )
        return RouteDecision(
            providerId = provider,
            modelId = modelForLocal(provider),
            rationale = rationale,
            confidence = confidence,
        )
    }

    private fun pickCloud(
        healthSnapshot: Map<String, Boolean>,
        preferredLane: String,
        rationale: String,
        confidence: Float,
        taskClass: TaskClass,
    ): RouteDecision {
        // Any lane marker other than the light one resolves against the heavy list.
        val anchors = if (preferredLane == PROVIDER_CLOUD_LIGHT) CLOUD_PROVIDERS_LIGHT else CLOUD_PROVIDERS_HEAVY
        val provider = anchors.firstOrNull { isHealthy(healthSnapshot, it) }
            ?: return RouteDecision(
                providerId = NO_HEALTHY_PROVIDER,
                modelId = "",
                rationale = "No healthy cloud provider available.",
                confidence = 0f,
            )
        // Ask the registry for a model suited to the task class; fall back to
        // the lane default if the registry has no matching entry.
        val modelId = RegistryModelChooser.chooseCloudModel(provider, taskClass)
            ?: if (preferredLane == PROVIDER_CLOUD_LIGHT) modelForCloudLight(provider) else modelForCloudHeavy(provider)
        // Appended to every cloud reason, e.g. "Cloud-only policy (large context). [reasoning
        // task]". Local decisions carry no tag.
        val taskTag = taskClass.name.lowercase()
        return RouteDecision(
            providerId = provider,
            modelId = modelId,
            rationale = "$rationale [$taskTag task]",
            confidence = confidence,
        )
    }

    /**
     * Defaults to healthy, so only an explicit false excludes a provider.
     */
    private fun isHealthy(healthSnapshot: Map<String, Boolean>, providerId: String): Boolean =
        healthSnapshot[providerId] ?: true

    private fun confidenceOf(votes: Int, total: Int): Float {
        // Map raw vote tally to a 0.5..1.0 confidence band so a single weak
        // signal still produces a meaningful decision but a slam-dunk hits 1.
        if (total <= 0) return 0.5f
        // Examples: 1 of 2 votes gives 0.75, 2 of 2 gives 1.0, and 0 of 2 gives 0.5.
        val ratio = votes.toFloat() / total.toFloat()
        // Keeps the result within 0..1 even if a caller passes more votes than total.
        return (0.5f + 0.5f * ratio).coerceIn(0f, 1f)
    }

    /**
     * Resolve a concrete local-model id: for the Seldaro lane, the first
     * installed chat model from the catalog (or the catalog default),
     * otherwise the provider's well-known default model id.
     */
    private fun modelForLocal(provider: String): String = when (provider) {
        // Reads the installed set at call time and takes the first catalog CHAT model that is
        // installed. If none is installed, the catalog default is used whether or not it is
        // installed.
        PROVIDER_SELDARO_LOCAL -> LocalModelCatalog.forTask(ModelTask.CHAT)
            .firstOrNull { it.id in (installedLocalModelsFlow.value) }
            ?.id ?: LocalModelCatalog.default.id
        PROVIDER_OLLAMA -> "qwen2.5-coder:7b"
        PROVIDER_LOCAL_ML -> "qwen2.5-coder-7b"
        else -> ""
    }

    /**
     * Only used when the registry returns no model; providers not listed here get an empty model
     * id.
     */
    private fun modelForCloudHeavy(provider: String): String = when (provider) {
        PROVIDER_CLAUDE -> "claude-sonnet-4-6"
        PROVIDER_OPENAI -> "gpt-4o"
        PROVIDER_GEMINI -> "gemini-2.5-pro"
        PROVIDER_GROQ -> "llama-3.3-70b-versatile"
        PROVIDER_DEEPSEEK -> "deepseek-chat"
        PROVIDER_MISTRAL -> "mistral-large-latest"
        PROVIDER_SELDARO_HOSTED -> "claude-sonnet-4-6"
        else -> ""
    }

    /**
     * Both the light and heavy tables cover every provider in both cloud lists, so the fallback is
     * non-empty for any cloud anchor.
     */
    private fun modelForCloudLight(provider: String): String = when (provider) {
        PROVIDER_CLAUDE -> "claude-haiku-4-5"
        PROVIDER_OPENAI -> "gpt-4o-mini"
        PROVIDER_GEMINI -> "gemini-2.5-flash"
        PROVIDER_GROQ -> "llama-3.1-8b-instant"
        PROVIDER_DEEPSEEK -> "deepseek-chat"
        PROVIDER_MISTRAL -> "mistral-small-latest"
        PROVIDER_SELDARO_HOSTED -> "claude-haiku-4-5"
        else -> ""
    }

    companion object {
        // --- Provider ids ---

        const val PROVIDER_SELDARO_LOCAL = "seldaro-local"
        const val PROVIDER_OLLAMA = "ollama"
        const val PROVIDER_LOCAL_ML = "local-ml"

        const val PROVIDER_SELDARO_HOSTED = "seldaro-hosted"
        const val PROVIDER_CLAUDE = "claude"
        const val PROVIDER_OPENAI = "openai"
        const val PROVIDER_GEMINI = "gemini"
        const val PROVIDER_DEEPSEEK = "deepseek"
        const val PROVIDER_GROQ = "groq"
        const val PROVIDER_MISTRAL = "mistral"

        // Sentinel provider ids returned in [RouteDecision.providerId] when
        // the engine can't fulfil the request.

        /** Returned when no provider in the chosen lane is currently healthy. */
        const val NO_HEALTHY_PROVIDER: String = "__none__"

        /** Returned when the policy is [RoutingPolicy.OFF]. */
        const val OFF_SENTINEL_PROVIDER: String = "__off__"

        /** Internal lane markers (not user-facing). */
        private const val PROVIDER_CLOUD_HEAVY: String = "__heavy__"
        /**
         * Lane markers are only compared inside pickCloud and never appear in a returned
         * RouteDecision.
         */
        private const val PROVIDER_CLOUD_LIGHT: String = "__light__"

        // --- Heuristic constants ---

        /** At or above this many total tokens, the request counts as large
         *  context and is biased to the cloud. */
        const val LARGE_CONTEXT_TOKENS = 8_000

        /** At or above this many tokens in the *new* user message alone (not the
         *  combined history), the request itself counts as large context. */
        const val LARGE_INPUT_TOKENS = 4_000

        /** Below this token count plus no hard keyword, treat the request as
         *  trivial. */
        const val SMALL_CONTEXT_TOKENS = 2_000

        /** User-asks-for-deep-work markers. Matched case-insensitively against
         *  the user's raw message. */
        internal val HARD_KEYWORDS: Set<String> = setOf(
            "refactor", "across the codebase", "all files", "every file",
            "architecture", "migrate", "migration", "redesign",
            "audit", "plan ", "planning", "design doc", "rfc",
            "deep dive", "rewrite", "port to", "trace through",
            "investigate",
        )

        /** Markers that mean the request is a small editorial / lookup task. */
        internal val TRIVIAL_KEYWORDS: Set<String> = setOf(
            "rename", "typo", "fix the typo", "lint", "format",
            "docstring", "doc-string", "doc string",
            "add comment", "add a comment", "tweak", "one-liner",
        )

        /**
         * A keyword counts only where it starts a word, so "refactoring" matches "refactor" but
         * "information" does not match "format".
         */
        internal fun containsKeyword(text: String, keyword: String): Boolean =
            Regex("(?<![\\p{L}\\p{N}])" + Regex.escape(keyword)).containsMatchIn(text)

        /**
         * Cloud-lane anchor list, ordered by preference for "heavy" tasks.
         * The router walks this list and returns the first anchor whose
         * provider entry currently reports healthy.
         */
        private val CLOUD_PROVIDERS_HEAVY: List<String> = listOf(
            PROVIDER_SELDARO_HOSTED,
            PROVIDER_CLAUDE,
            PROVIDER_OPENAI,
            PROVIDER_GEMINI,
            PROVIDER_DEEPSEEK,
            PROVIDER_GROQ,
            PROVIDER_MISTRAL,
        )

        /**
         * Cloud-lane anchor list, ordered by preference for "fast / cheap"
         * tasks.
         */
        private val CLOUD_PROVIDERS_LIGHT: List<String> = listOf(
            PROVIDER_GROQ,
            PROVIDER_OPENAI,
            PROVIDER_GEMINI,
            PROVIDER_CLAUDE,
            PROVIDER_SELDARO_HOSTED,
            PROVIDER_DEEPSEEK,
            PROVIDER_MISTRAL,
        )

        /** Local-lane anchor list, in priority order. */
        private val LOCAL_PROVIDERS: List<String> = listOf(
            PROVIDER_SELDARO_LOCAL,
            PROVIDER_OLLAMA,
            PROVIDER_LOCAL_ML,
        )
    }
}
