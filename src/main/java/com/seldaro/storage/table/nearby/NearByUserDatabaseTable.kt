/*
 * Stores and reads NearByUser records by delegating every call to a fresh DatabaseCollection
 * paired with the NearByUser serializer, with callback, launched and suspend variants of each
 * operation.
 */
package com.seldaro.storage.table.nearby

import com.seldaro.core.feature.nearby.model.NearByUser
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class NearByUserDatabaseTable : DatabaseTable() {

    fun insert(item: NearByUser) {
        DatabaseCollection().insert(item, NearByUser.serializer())
    }

    fun insert(items: List<NearByUser>?) {
        scope.launch {
            // Each item goes through the single-item insert, so each one gets its own
            // DatabaseCollection rather than one batched write.
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: NearByUser?): String? =
        DatabaseCollection().insertSuspend(item, NearByUser.serializer())

    suspend fun insertAllSuspend(items: List<NearByUser>?) =
        DatabaseCollection().insertAllSuspend(items, NearByUser.serializer())

    fun retrieve(userId: String, callback: (List<NearByUser>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, NearByUser.serializer()) {
            callback.invoke(it)
        }
    }

    /**
     * Entries in the returned list are nullable, so callers must handle null elements.
     */
    suspend fun retrieveSuspend(userId: String?): List<NearByUser?> =
        DatabaseCollection().findAllByUserIdSuspend(userId, NearByUser.serializer())

}
