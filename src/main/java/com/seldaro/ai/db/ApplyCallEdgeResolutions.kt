/*
 * Sets the callee of each call edge keyed in the map (edge id to callee id), inside the caller's
 * SQLDelight transaction.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

internal suspend fun SuspendingTransactionWithoutReturn.applyCallEdgeResolutions(
    repository: AppDataRepositoryImpl,
    resolved: Map<Long, Long>,
) {
    resolved.forEach { (edgeId, calleeId) ->
        repository.q.resolveCallEdgeCallee(calleeId, edgeId)
    }
}
