/*
 * Sets the parent id of each type relation keyed in the map, running inside the caller's
 * SQLDelight transaction.
 */
package com.seldaro.ai.db

import app.cash.sqldelight.SuspendingTransactionWithoutReturn

internal suspend fun SuspendingTransactionWithoutReturn.applyTypeRelationResolutions(
    repository: AppDataRepositoryImpl,
    resolved: Map<Long, Long>,
) {
    // Keys are relation ids and values are parent ids, but the query takes the parent first.
    resolved.forEach { (relationId, parentId) ->
        repository.q.resolveTypeRelationParent(parentId, relationId)
    }
}
