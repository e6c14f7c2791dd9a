package com.seldaro.ai.viewmodel

import com.seldaro.ai.ai.ModelRegistry
import com.seldaro.ai.ai.TokenEstimator
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ── Cost / context tracking ───────────────────────────────────────────────────

internal class TurnCostTracker {

    /**
     * Input side of the cost estimate. updateStreaming reads it, so set it before streaming
     * begins. It is not a flow, so changing it alone notifies no observer.
     */
    var lastInputTokens: Int = 0
        private set
    private val _sessionTokensUsed = MutableStateFlow(0)
    val sessionTokensUsed: StateFlow<Int> = _sessionTokensUsed.asStateFlow()

    private val _streamingTokens = MutableStateFlow(0)
    val streamingTokens: StateFlow<Int> = _streamingTokens.asStateFlow()

    // Live streaming cost estimate (updated by updateStreaming, cleared by resetStreaming).
    // Zero can be a real price, so pair it with `unpriced` to tell an unknown
    // price apart from a free one.
    private val _streamingCostUsd = MutableStateFlow(0.0)
    val streamingCostUsd: StateFlow<Double> = _streamingCostUsd.asStateFlow()
    private val _streamingCostUnpriced = MutableStateFlow(false)
    val streamingCostUnpriced: StateFlow<Boolean> = _streamingCostUnpriced.asStateFlow()

    // Session start time (set once by markStartedIfUnset)
    private val _sessionStartedAt = MutableStateFlow<Instant?>(null)
    val sessionStartedAt: StateFlow<Instant?> = _sessionStartedAt.asStateFlow()

    fun setInputTokens(tokens: Int) { lastInputTokens = tokens }

    fun markStartedIfUnset() {
        // Only the first call records a time. Neither reset clears it, so the start time survives
        // resetForNewSession.
        if (_sessionStartedAt.value == null) _sessionStartedAt.value = Clock.System.now()
    }

    fun setSessionTokens(tokens: Int) { _sessionTokensUsed.value = tokens }

    // Re-estimates output tokens and cost from the text streamed so far.
    fun updateStreaming(text: String, model: String) {
        val tokens = TokenEstimator.estimate(text, model)
        _streamingTokens.value = tokens
        // Cost is priced against whatever lastInputTokens holds now, which is the last value
        // passed to setInputTokens.
        val cost = ModelRegistry.estimateCost(model, lastInputTokens, tokens)
        _streamingCostUnpriced.value = cost == null
        _streamingCostUsd.value = cost ?: 0.0
    }

    fun resetStreaming() {
        _streamingTokens.value = 0
        _streamingCostUsd.value = 0.0
        _streamingCostUnpriced.value = false
    }
    /**
     * Leaves the streaming estimate and lastInputTokens untouched.
     */
    fun resetSessionTokens() { _sessionTokensUsed.value = 0 }

    /**
     * Clears the token counts and streaming estimate but keeps lastInputTokens and
     * sessionStartedAt.
     */
    fun resetForNewSession() {
        _sessionTokensUsed.value = 0
        resetStreaming()
    }
}
