/*
 * Forwards only values in KnowledgeMerge.CURATED_KINDS to the wrapped collector and drops the
 * rest.
 */
package com.seldaro.ai.knowledge

import kotlinx.coroutines.flow.FlowCollector

internal class StartFilterCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast throws for non-String values.
        val kind = value as String
        if (kind in KnowledgeMerge.CURATED_KINDS) {
            collector.emit(value)
        }
    }
}
