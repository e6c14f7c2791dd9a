/*
 * Runs an immediate sync for each received write kind while the service is enabled, ignoring the
 * kind itself.
 */
package com.seldaro.ai.knowledge

import kotlinx.coroutines.flow.FlowCollector

internal class StartCollector(
    private val service: KnowledgeSyncService,
) : FlowCollector<String> {
    override suspend fun emit(kind: String) {
        if (!service.isEnabled()) return
        service.syncNow()
    }
}
