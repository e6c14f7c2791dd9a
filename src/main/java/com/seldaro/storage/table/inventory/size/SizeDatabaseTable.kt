/*
 * Saves and reads Size records through a new DatabaseCollection per call, paired with
 * Size.serializer(). Each operation has a callback form and a suspend form. retrieve lists the
 * sizes for a business id, and find gets one size by id.
 */
package com.seldaro.storage.table.inventory.size

import com.seldaro.core.feature.inventory.size.model.Size
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class SizeDatabaseTable : DatabaseTable() {

    fun insert(item: Size?) {
        // A null item means no write and no error.
        item?.also {
            DatabaseCollection().insert(it, Size.serializer())
        }
    }

    fun insert(items: List<Size>?, callback: () -> Unit) {
        items?.also {
            DatabaseCollection().insertAll(it, Size.serializer())
        }
        // Fires after insertAll returns, and also when items is null.
        callback.invoke()
    }

    suspend fun insertSuspend(item: Size?): String {
        return DatabaseCollection().insertSuspend(item, Size.serializer())
    }

    suspend fun insertAllSuspend(items: List<Size>?) {
        DatabaseCollection().insertAllSuspend(items, Size.serializer())
    }

    fun retrieve(id: String, callback: (List<Size>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(id, Size.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveSuspend(id: String?): List<Size> {
        return DatabaseCollection().findAllByBusinessIdSuspend(id, Size.serializer())
    }

    /**
     * The callback receives null when the collection finds no match for the id.
     */
    fun find(id: String, callback: (Size?) -> Unit) {
        DatabaseCollection().findOne(id, Size.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun findSuspend(id: String?): Size? {
        return DatabaseCollection().findOneSuspend(id, Size.serializer())
    }
}
