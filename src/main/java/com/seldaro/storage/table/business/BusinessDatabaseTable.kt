/*
 * Writes Business records through DatabaseCollection in single, list and suspend forms.
 */
package com.seldaro.storage.table.business

import com.seldaro.core.feature.business.business.model.Business
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class BusinessDatabaseTable : DatabaseTable() {

    /**
     * A null item skips the insert, but the callback still runs.
     */
    fun insert(item: Business?, callBack: () -> Unit = {}) {
        item?.let {
            DatabaseCollection().insert(it, Business.serializer())
        }
        callBack()
    }

    /**
     * Items are inserted one at a time, and callBack runs once after the loop, even when the list
     * is null.
     */
    fun insert(items: List<Business>?, callBack: () -> Unit) {
        items?.forEach { insert(it) {} }
        callBack()
    }

    suspend fun insertSuspend(item: Business): String =
        DatabaseCollection().insertSuspend(item, Business.serializer())

    suspend fun insertAllSuspend(items: List<Business>) {
        DatabaseCollection().insertAllSuspend(items, Business.serializer())
    }
}
