/*
 * Persists SeldaroTask records and loads a user's tasks by matching userId against both assignedBy
 * and assignedTo, then re-reads each hit by id. The suspend read path awaits each findOneSuspend.
 * The callback path sets a local from findOne's callback and uses it if it is set when findOne
 * returns. A blank user id short-circuits to an empty list in both read paths.
 */
package com.seldaro.storage.table.task

import com.seldaro.core.feature.task.model.SeldaroTask
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class TaskDatabaseTable : DatabaseTable() {
    fun insert(item: SeldaroTask) =
        DatabaseCollection().insert(item, SeldaroTask.serializer())

    fun insert(items: List<SeldaroTask>?) {
        // This runs on the inherited scope, so it returns before the inserts happen, and each task
        // goes through the single-item insert rather than insertAll.
        scope.launch { items?.forEach { insert(it) } }
    }

    suspend fun insertSuspend(item: SeldaroTask): String =
        DatabaseCollection().insertSuspend(item, SeldaroTask.serializer())

    suspend fun insertAllSuspend(items: List<SeldaroTask>?) {
        DatabaseCollection().insertAllSuspend(items, SeldaroTask.serializer())
    }

    /** Tasks where the user owns it (assigned by) OR it is assigned to them. */
    fun retrieve(userId: String, callback: (List<SeldaroTask>) -> Unit) {
        if (userId.isBlank()) return callback(emptyList())
        DatabaseCollection().findAllOr(ownedOrAssigned(userId), SeldaroTask.serializer()) { rows ->
            callback(rows.filterNotNull().map { item ->
                if (item.id.isBlank()) null else {
                    // If findOne has not set result by the time it returns, result stays null and
                    // the elvis below keeps the original row.
                    var result: SeldaroTask? = null
                    DatabaseCollection().findOne(item.id, SeldaroTask.serializer()) { result = it }
                    result
                } ?: item
            })
        }
    }

    suspend fun retrieveSuspend(userId: String): List<SeldaroTask> {
        if (userId.isBlank()) return emptyList()
        return DatabaseCollection()
            .findAllOrSuspend(ownedOrAssigned(userId), SeldaroTask.serializer())
            .filterNotNull()
            .map { withSubtasks(it) }
    }

    suspend fun deleteSuspend(id: String) {
        DatabaseCollection().deleteSuspend(id, SeldaroTask.serializer())
    }

    /** Re-reads a single task by id, falling back to the given row. */
    private suspend fun withSubtasks(row: SeldaroTask): SeldaroTask {
        if (row.id.isBlank()) return row
        return DatabaseCollection().findOneSuspend(row.id, SeldaroTask.serializer()) ?: row
    }

    private fun ownedOrAssigned(userId: String): Map<String, Any> =
        mapOf("assignedBy" to userId, "assignedTo" to userId)
}
