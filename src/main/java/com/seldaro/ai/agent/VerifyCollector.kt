package com.seldaro.ai.agent

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * A [kotlin.coroutines.CoroutineContext] element carrying a mutable slot
 * that a verification summary is recorded into as a side effect.
 */
class VerifyCollector : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<VerifyCollector>

    /**
     * Holds only the most recent record; both fields stay null until record is first called.
     */
    var toolName: String? = null
        private set
    var summary: String? = null
        private set

    internal fun record(toolName: String, summary: String) {
        this.toolName = toolName
        this.summary = summary
    }
}
