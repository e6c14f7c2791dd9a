package com.seldaro.ai.ai

import com.seldaro.ai.platform.Logger
import com.seldaro.ai.policy.OrgPolicyGate
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flow

/**
 * Polymorphic AI provider manager.
 *
 * Manages a list of [AIProvider] implementations, exposes the currently
 * selected one via a [StateFlow], and provides automatic fallback logic
 * so a single failing provider doesn't break the whole chat.
 *
 * All registered providers are automatically wrapped in [PolicyGatedProvider]
 * so org-policy enforcement (provider/model allowlists, local-only) happens
 * transparently — without each provider class needing to know about policy.
 */
class AIProviderManager(
    providers: List<AIProvider>,
    private val policyGate: ProviderPolicyGate = ProviderPolicyGate(),
) : AIProviderRegistry {

    /** All registered providers, in fallback order. Policy-gated. */
    private val _providers: MutableList<AIProvider> = providers
        .map { PolicyGatedProvider(it, policyGate) }
        .toMutableList()
    /**
     * The getter returns the backing list itself, so readers see reorderProviders results.
     */
    override val providers: List<AIProvider> get() = _providers

    /** Currently active provider. Defaults to the first registered provider or a no-op. */
    private val _currentProvider = MutableStateFlow(_providers.firstOrNull() ?: NoOpAIProvider)

    /** Observable active provider. */
    override val currentProvider: StateFlow<AIProvider> = _currentProvider.asStateFlow()

    // Alias of currentProvider (backed by the same StateFlow).
    val activeProvider: StateFlow<AIProvider> = _currentProvider.asStateFlow()

    // ---- Latency tracking (ms of first token from last call) ----

    private val lastLatencyMs = mutableMapOf<String, Long>()

    /**
     * Returns null until a chat through that provider has produced at least one chunk.
     */
    fun getLatency(providerId: String): Long? = lastLatencyMs[providerId]

    // -----------------------------------------------------------------------
    // Provider management
    // -----------------------------------------------------------------------

    /**
     * Switch the active provider by [identifier].  If the identifier is not
     * registered, this is a no-op and a warning is logged.
     */
    override fun switchProvider(identifier: String): Boolean {
        val provider = _providers.find { it.identifier == identifier }
        if (provider == null) {
            Logger.w("AIProviderManager", "switchProvider: no provider registered with identifier='$identifier'")
            return false
        }
        val previousIdentifier = _currentProvider.value.identifier
        _currentProvider.value = provider
        // Selecting the already-active provider returns true and logs nothing.
        if (previousIdentifier != identifier) {
            Logger.i("AIProviderManager", "Provider switched: $previousIdentifier -> $identifier")
        }
        return true
    }

    /**
     * Reorder the registered providers to match the provided identifier order.
     *
     * The order here is the fallback/priority order used when auto-selecting
     * a provider and when [chatWithFallback] walks the list. Providers not
     * named in [order] keep their relative position at the end. The active
     * [currentProvider] is unchanged (it is governed by identifier, not list
     * position) — only the fallback chain order is affected.
     */
    fun reorderProviders(order: List<String>) {
        // If an identifier appears twice in order, associate keeps its last index.
        val rank = order.withIndex().associate { (idx, id) -> id to idx }
        val unranked = order.size
        _providers.sortWith { a, b ->
            val ra = rank[a.identifier] ?: unranked
            val rb = rank[b.identifier] ?: unranked
            // Ranks range from 0 to order.size, so the subtraction cannot overflow. sortWith is
            // stable, so unnamed providers keep their relative order. Example: order ["b","a"] on
            // [a,c,b] gives ranks a=1, c=2, b=0, which yields [b,a,c].
            ra - rb
        }
        // Re-emit the current value so StateFlow observers see a consistent state.
        _currentProvider.value = _currentProvider.value
    }

    // -----------------------------------------------------------------------
    // Organization AI policy
    // -----------------------------------------------------------------------

    /**
     * Apply a managed org's AI governance over the provider layer: the
     * provider allowlist, the model allowlist, and whether only on-device
     * models may be used. A `null` allowlist means "all allowed".
     */
    fun applyPolicy(
        providerAllowlist: List<String>? = null,
        modelAllowlist: List<String>? = null,
        localOnly: Boolean = false,
    ) {
        policyGate.apply(providerAllowlist, modelAllowlist, localOnly)
        // Only the allowlist sizes are logged, not their entries.
        Logger.i("AIProviderManager", "Org policy applied: providers=${providerAllowlist?.size ?: "all"} models=${modelAllowlist?.size ?: "all"} localOnly=$localOnly")
    }

    /** Whether [provider] is permitted by the current org policy. */
    internal fun isAllowedByPolicy(provider: AIProvider): Boolean =
        policyGate.permitsProvider(provider.identifier, provider.requiresApiKey)

    /** Emit a single policy-blocked chunk instead of calling a provider. */
    private fun policyBlockedFlow(message: String): Flow<ChatChunk> = flow {
        // The "policy_blocked" error tag lets callers tell a policy denial apart from model
        // output.
        emit(ChatChunk(content = message, done = true, finishReason = "policy_blocked"))
    }

    /**
     * Check availability of all registered providers concurrently and return
     * a map of identifier -> isAvailable.
     */
    suspend fun checkAllProviders(): Map<String, Boolean> = coroutineScope {
        val results = _providers.map { provider ->
            async {
                // An exception from isAvailable is recorded as unavailable instead of failing the
                // whole check.
                val available = runCatching { provider.isAvailable() }.getOrDefault(false)
                provider.identifier to available
            }
        }.awaitAll()
        val resultMap = results.toMap()
        // Cache availability results with timestamp
        val now = currentTimeMillis()
        for ((providerId, available) in resultMap) {
            availabilityCache[providerId] = Pair(available, now)
        }
        resultMap
    }

    // -----------------------------------------------------------------------
    // Health tracking / circuit breaker
    // -----------------------------------------------------------------------

    /**
     * After [CIRCUIT_OPEN_THRESHOLD] consecutive failures, a provider's circuit
     * opens for [CIRCUIT_OPEN_DURATION_MS] and is skipped during failover.
     */
    private val failureCounts = mutableMapOf<String, Int>()
    private val circuitOpenUntil = mutableMapOf<String, Long>()

    // -----------------------------------------------------------------------
    // Availability cache (avoids re-checking within 30s)
    // -----------------------------------------------------------------------

    private val availabilityCache = mutableMapOf<String, Pair<Boolean, Long>>() // identifier -> (available, timestamp)

    private companion object {
        const val AVAILABILITY_CACHE_TTL_MS = 30_000L
        const val CIRCUIT_OPEN_THRESHOLD = 3
        const val CIRCUIT_OPEN_DURATION_MS = 60_000L
    }

    // -----------------------------------------------------------------------
    // Chat with fallback
    // -----------------------------------------------------------------------

    /**
     * Sends a chat request using the current provider.  If the request fails
     * with a rate-limit, network or bad-response error, the call falls back
     * through the remaining providers in list order.
     *
     * Auth errors do NOT trigger fallback.
     * Before making the call, checks the model against org allowlist.
     */
    suspend fun chatWithFallback(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
    ): Flow<ChatChunk> {
        // Check if the model is allowed by org policy
        val modelAllowlist = policyGate.snapshot.value.modelAllowlist
        val denial = OrgPolicyGate.modelDenialReason(modelAllowlist, model)
        // The model check runs before any provider is considered. A denied model never reaches a
        // provider or affects circuit state.
        if (denial != null) {
            Logger.w("AIProviderManager", "Model '$model' blocked by org policy (allowlist of ${modelAllowlist?.size ?: 0})")
            return policyBlockedFlow(denial)
        }

        val primary = _currentProvider.value
        // The order is fixed when chatWithFallback is called. A later switchProvider or
        // reorderProviders does not change a flow that has already been returned.
        val ordered = buildList {
            add(primary)
            _providers.filter { it.identifier != primary.identifier }.forEach { add(it) }
        }

        return flow {
            var lastError: ProviderError? = null
            var anyFailed = false
            // Identifier of the last provider actually attempted (null until one fails)
            var previousId: String? = null

            for (provider in ordered) {
                // Skip providers blocked by org policy
                if (!isAllowedByPolicy(provider)) {
                    Logger.i("AIProviderManager", "Provider ${provider.identifier} blocked by org policy, skipping")
                    continue
                }
                // Skip providers with open circuits
                if (isCircuitOpen(provider.identifier)) {
                    Logger.i("AIProviderManager", "Circuit open for ${provider.identifier}, skipping")
                    anyFailed = true
                    continue
                }
                if (previousId == null) {
                    Logger.i("AIProviderManager", "Selecting provider ${provider.identifier} (primary)")
                } else {
                    Logger.i("AIProviderManager", "Falling back from $previousId to ${provider.identifier}")
                }
                val providerId = provider.identifier
                val startMs = currentTimeMillis()
                var ttftMs: Long? = null
                var emittedAny = false
                try {
                    provider.chat(model, messages, tools).collect { chunk ->
                        if (ttftMs == null) {
                            ttftMs = currentTimeMillis() - startMs
                            // The value is the time to the first chunk, in milliseconds, and it
                            // overwrites the previous call's value. It is recorded even if this
                            // attempt later fails.
                            lastLatencyMs[providerId] = ttftMs
                        }
                        emittedAny = true
                        emit(chunk)
                    }
                    // Success — reset failure count
                    recordSuccess(providerId)
                    // The first provider that completes without error ends the whole flow.
                    // Providers later in the list are never called.
                    return@flow
                } catch (e: ProviderError.AuthError) {
                    // Auth errors do NOT trigger fallback
                    Logger.w("AIProviderManager", "Auth error from $providerId: ${e.message} (surfacing to caller, not opening circuit)")
                    // Once chunks have reached the collector, falling back would splice a second
                    // provider's answer onto a partial one, so the error is rethrown instead. The
                    // same rule applies in every catch below: fallback happens only while nothing
                    // has been emitted.
                    if (emittedAny) throw e
                    // When nothing has been emitted yet, an auth error is surfaced as a single
                    // done chunk tagged "auth_error" rather than thrown. It is not counted as a
                    // failure.
                    emit(ChatChunk(content = "Authentication failed for ${provider.name}: ${e.message}", done = true, finishReason = "auth_error"))
                    return@flow
                } catch (e: ProviderError.RateLimitError) {
                    // Rate limit — try next provider
                    recordFailure(providerId)
                    anyFailed = true
                    if (emittedAny) throw e
                    lastError = e
                } catch (e: ProviderError.NetworkError) {
                    // Network / infra error — try next provider
                    recordFailure(providerId)
                    anyFailed = true
                    if (emittedAny) throw e
                    lastError = e
                } catch (e: ProviderError.BadResponse) {
                    // Only 5xx errors count towards the circuit breaker; any bad response falls back
                    if (e.statusCode in 500..599) {
                        recordFailure(providerId)
                    }
                    anyFailed = true
                    if (emittedAny) throw e
                    lastError = e
                }
                // This is reached only after a fallback-worthy failure, because success and auth
                // errors return above. The next log line therefore names the provider that just
                // failed.
                previousId = providerId
            }

            // Circuit-open skips set anyFailed without setting lastError. If every candidate was
            // skipped that way, the caller gets the generic NetworkError rather than the policy
            // message.
            if (anyFailed) {
                throw lastError ?: ProviderError.NetworkError("All providers failed")
            }

            // Every provider was filtered by org policy (none were attempted).
            val snap = policyGate.snapshot.value
            Logger.w("AIProviderManager", "No provider permitted by org policy (localOnly=${snap.localOnly}, allowlist=${snap.providerAllowlist?.joinToString(", ") ?: "all"})")
            emit(
                ChatChunk(
                    content = if (snap.localOnly) {
                        "Your organization's AI policy allows local models only, and no local provider is currently available."
                    } else {
                        "No AI provider is permitted by your organization's AI policy. Allowed providers: ${snap.providerAllowlist?.joinToString(", ") ?: "none"}."
                    },
                    done = true,
                    finishReason = "policy_blocked",
                ),
            )
        }
    }

    /**
     * Check if a provider's circuit is open (i.e. it failed too many times recently
     * and should be skipped during failover).
     */
    private fun isCircuitOpen(providerId: String): Boolean {
        val openUntil = circuitOpenUntil[providerId] ?: return false
        val now = currentTimeMillis()
        // The circuit is closed again exactly at openUntil. The map entry is left in place and
        // ignored from then on.
        if (now >= openUntil) {
            // Circuit expired — allow retry
            return false
        }
        return true
    }

    /**
     * Record a failure for a provider. When failureCounts[provider] >= CIRCUIT_OPEN_THRESHOLD,
     * open the circuit for CIRCUIT_OPEN_DURATION_MS.
     */
    private fun recordFailure(providerId: String) {
        val count = (failureCounts[providerId] ?: 0) + 1
        failureCounts[providerId] = count
        // The count is not cleared when the circuit expires. After three failures, the first
        // failure following expiry reopens the circuit at once, unless a success reset the count
        // in between. Example: the third failure at t=1000 opens the circuit until 61000.
        if (count >= CIRCUIT_OPEN_THRESHOLD) {
            val openUntil = currentTimeMillis() + CIRCUIT_OPEN_DURATION_MS
            circuitOpenUntil[providerId] = openUntil
            Logger.w("AIProviderManager", "Circuit opened for $providerId after $count failures (open for ${CIRCUIT_OPEN_DURATION_MS / 1000}s)")
        }
    }

    /**
     * Record a success — resets the failure count for the provider.
     */
    private fun recordSuccess(providerId: String) {
        // Only the count is reset here. Any circuitOpenUntil entry stays until its time passes.
        failureCounts[providerId] = 0
    }

    // -----------------------------------------------------------------------
    // Chat with budget
    // -----------------------------------------------------------------------

    /**
     * Token-budget guard: if the estimated input tokens exceed [maxInputTokens],
     * emits a single budget-exceeded chunk instead of calling the provider.
     */
    suspend fun chatWithBudget(
        model: String,
        messages: List<ChatMessage>,
        tools: List<ToolDefinition> = emptyList(),
        maxInputTokens: Int = 100_000,
    ): Flow<ChatChunk> {
        val estimated = TokenEstimator.estimateMessages(messages, model)
        // An estimate exactly equal to maxInputTokens is allowed. The budget chunk carries no
        // error tag.
        if (estimated > maxInputTokens) {
            // Too big — return a done chunk instead of throwing
            return flow {
                emit(ChatChunk(
                    content = "[Budget exceeded: estimated $estimated tokens > limit $maxInputTokens]",
                    done = true,
                ))
            }
        }
        // This path uses only the current provider, with no fallback and no circuit bookkeeping.
        return _currentProvider.value.chat(model, messages, tools)
    }

    // -----------------------------------------------------------------------
    // Cached availability
    // -----------------------------------------------------------------------

    /**
     * Return cached availability if fresh (< 30s old), else null (caller should check live).
     */
    fun getCachedAvailability(id: String): Boolean? {
        val cached = availabilityCache[id] ?: return null
        val (available, timestamp) = cached
        // An entry is fresh for ages 0 through 29999 ms. Example: a check stamped at 1000 is
        // returned until 30999 and is null from 31000 on.
        if (currentTimeMillis() - timestamp < AVAILABILITY_CACHE_TTL_MS) {
            return available
        }
        return null // expired
    }

    // -----------------------------------------------------------------------
    // Provider scoring / best-provider selection
    // -----------------------------------------------------------------------

    /**
     * Select the best available provider for a given capability requirement.
     *
     * Iterates over all providers and returns the first one that is:
     * 1. Not blocked by org policy
     * 2. Not circuit-opened (not skipped)
     * 3. Not cached as unavailable
     * 4. Has at least one model with the required capability (if [requiredCapability] is non-null)
     *
     * Supported [requiredCapability] values: "vision", "streaming", "tools", or null (any).
     */
    suspend fun selectBestProvider(requiredCapability: String? = null): AIProvider? {
        // These filters are eager lists, so listModels runs for every remaining candidate, not
        // just until the first match.
        return _providers
            .filter { isAllowedByPolicy(it) }
            .filter { !isCircuitOpen(it.identifier) }
            // Providers without a fresh cached result are kept
            .filter { provider -> getCachedAvailability(provider.identifier) != false }
            .filter { provider ->
                when (requiredCapability) {
                    null -> true
                    "vision" -> {
                        val models = provider.listModels()
                        models.any { it.capabilities?.supportsVision == true }
                    }
                    "streaming" -> {
                        val models = provider.listModels()
                        // A model with null capabilities counts as streaming-capable.
                        models.any { it.capabilities?.supportsStreaming != false } // default to true
                    }
                    "tools" -> {
                        val models = provider.listModels()
                        models.any { it.supportsTools }
                    }
                    else -> true
                }
            }
            .firstOrNull()
    }

    // -----------------------------------------------------------------------
    // Time helper
    // -----------------------------------------------------------------------

    internal fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()
}
