package com.seldaro.ai.agent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Counts user prompts in a session against an advisory budget.
 *
 * The budget is not enforced as a hard cap; [overBudget] only reports
 * whether the count has gone past it.
 *
 * Calling [recordPrompt] increments the counter and emits the new value.
 */
class SessionPromptMeter(
    /** Advisory prompt budget. */
    val budget: Int = 3,
) {
    private val _prompts = MutableStateFlow(0)

    /**
     * Read-only view; only recordPrompt changes the count.
     */
    val prompts: StateFlow<Int> get() = _prompts.asStateFlow()

    val count: Int get() = _prompts.value
    /**
     * Strictly greater: with the default budget of 3, the fourth recorded prompt is the first over
     * budget.
     */
    val overBudget: Boolean get() = _prompts.value > budget

    fun recordPrompt() {
        _prompts.value = _prompts.value + 1
    }
}
