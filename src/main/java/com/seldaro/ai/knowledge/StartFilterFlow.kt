/*
 * Wraps a write-kind flow so every collector receives only curated kinds, via
 * StartFilterCollector.
 */
package com.seldaro.ai.knowledge

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartFilterFlow(
    private val flow: Flow<String>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        flow.collect(StartFilterCollector(collector))
    }
}
