/*
 * Stores and loads Job records, creating a new DatabaseCollection on each call and passing
 * Job.serializer() every time. Reads are keyed by user id.
 */
package com.seldaro.storage.table.job

import com.seldaro.core.feature.job.model.Job
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class JobDatabaseTable : DatabaseTable() {
    fun insert(item: Job) {
        DatabaseCollection().insert(item, Job.serializer())
    }

    /**
     * Returns at once. The inserts run later in the inherited scope, one at a time through
     * insert(item), and a null list inserts nothing.
     */
    fun insert(items: List<Job>?) {
        scope.launch {
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: Job) = DatabaseCollection().insertSuspend(item, Job.serializer())
    suspend fun insertAllSuspend(items: List<Job>) =
        DatabaseCollection().insertAllSuspend(
            items,
            Job.serializer()
        )

    fun retrieve(userId: String, callback: (List<Job>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, Job.serializer()) { response ->
            callback(response)
        }
    }

    suspend fun retrieveSuspend(userId: String) =
        DatabaseCollection().findAllByUserIdSuspend(
            userId,
            Job.serializer()
        )
}
