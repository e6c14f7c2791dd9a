/*
 * Stores and loads JobRole records, creating a new DatabaseCollection on each call and always
 * passing JobRole.serializer(). Each operation comes in a callback form and a suspend form. Lists
 * are read by business id, single roles by id, and findAll reads with no filters.
 */
package com.seldaro.storage.table.job_role

import com.seldaro.core.feature.employee.model.JobRole
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class JobRoleDatabaseTable : DatabaseTable() {

    fun insert(item: JobRole?) {
        item?.let {
            DatabaseCollection().insert(
                it,
                JobRole.serializer()
            )
        }
    }

    /**
     * The callback runs whether items is null or not, straight after insertAll returns.
     */
    fun insert(items: List<JobRole>?, callback: () -> Unit) {
        items?.let {
            DatabaseCollection().insertAll(
                it,
                JobRole.serializer()
            )
        }
        callback()
    }

    suspend fun insertSuspend(item: JobRole) = DatabaseCollection().insertSuspend(
        item,
        JobRole.serializer()
    )
    suspend fun insertAllSuspend(items: List<JobRole>) =
        DatabaseCollection().insertAllSuspend(
            items,
            JobRole.serializer()
        )

    fun retrieve(id: String, callback: (List<JobRole>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, JobRole.serializer()) {
            callback(it)
        }
    }

    suspend fun retrieveSuspend(id: String) =
        DatabaseCollection().findAllByBusinessIdSuspend(
            id,
            JobRole.serializer()
        )

    /**
     * Passes the id itself to findOne rather than a filter map, unlike
     * MediaFileDatabaseTable.find.
     */
    fun find(id: String, callback: (JobRole?) -> Unit) {
        DatabaseCollection().findOne(id, JobRole.serializer()) {
            callback(it)
        }
    }

    suspend fun findSuspend(id: String) =
        DatabaseCollection().findOneSuspend(
            id,
            JobRole.serializer()
        )

    fun findAll(callback: (List<JobRole>) -> Unit) {
        // An empty filter map gives findAll no conditions to match.
        val filters = emptyMap<String, Any>()
        DatabaseCollection().findAll(filters, JobRole.serializer()) {
            callback(it)
        }
    }

    suspend fun findAllSuspend() = DatabaseCollection().findAllSuspend(mapOf(),
        JobRole.serializer()
    )
}
