/*
 * Forwards each directory's id downstream, emitting null when the directory itself is null.
 */
package com.seldaro.ai.viewmodel

import com.seldaro.ai.model.IndexedDirectory

import kotlinx.coroutines.flow.FlowCollector

internal class IdMapCollector(
        private val collector: FlowCollector<Long?>
) : FlowCollector<IndexedDirectory?> {
    override suspend fun emit(value: IndexedDirectory?) {
        collector.emit(value?.id)
    }
}
