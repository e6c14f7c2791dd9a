/*
 * Turns a flow of optional directories into a flow of their ids, with null passing through.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IdFlow(
        private val source: Flow<IndexedDirectory?>
) : Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        source.collect(IdMapCollector(collector))
    }
}
