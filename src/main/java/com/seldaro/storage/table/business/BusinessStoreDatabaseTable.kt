/*
 * Writes and reads BusinessStore records through a new DatabaseCollection for each call, passing
 * BusinessStore.serializer() for encoding and decoding. The lookup by business id comes in
 * callback and suspend forms.
 */
package com.seldaro.storage.table.business

import com.seldaro.core.feature.business.store.model.BusinessStore
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class BusinessStoreDatabaseTable : DatabaseTable() {

    /**
     * A null item is ignored, and the list overload passes a null list on as empty.
     */
    fun insert(item: BusinessStore?) {
        item?.let { DatabaseCollection().insert(it, BusinessStore.serializer()) }
    }

    fun insert(items: List<BusinessStore>?) {
        DatabaseCollection().insertAll(items.orEmpty(), BusinessStore.serializer())
    }

    suspend fun insertSuspend(item: BusinessStore): String =
        DatabaseCollection().insertSuspend(item, BusinessStore.serializer())

    suspend fun insertAllSuspend(items: List<BusinessStore>) {
        DatabaseCollection().insertAllSuspend(items, BusinessStore.serializer())
    }

    fun retrieveForBusiness(businessId: String, callback: (List<BusinessStore>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(businessId, BusinessStore.serializer()) { callback(it) }
    }

    /**
     * Calls the collection's own suspend lookup directly instead of wrapping the callback form.
     */
    suspend fun retrieveForBusinessSuspend(businessId: String): List<BusinessStore> =
        DatabaseCollection().findAllByBusinessIdSuspend(businessId, BusinessStore.serializer())
}
