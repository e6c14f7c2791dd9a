/*
 * Routes OfferBanner storage through DatabaseCollection, and gives each insert, list and lookup
 * both a callback form and a suspend form. Every method creates a fresh DatabaseCollection and
 * passes OfferBanner.serializer(), so the table keeps no state between calls.
 */
package com.seldaro.storage.table.offerBanner

import com.seldaro.core.feature.offerBanner.model.OfferBanner
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class OfferBannerDatabaseTable : DatabaseTable() {
    /**
     * A null item makes no collection call at all.
     */
    fun insert(item: OfferBanner?) {
        item?.let { DatabaseCollection().insert(it, OfferBanner.serializer()) }
    }

    fun insert(items: List<OfferBanner>?) {
        items?.let { DatabaseCollection().insertAll(it, OfferBanner.serializer()) }
    }

    /**
     * Unlike insert, this hands a null item on to insertSuspend unchanged, and the returned String
     * comes straight from the collection.
     */
    suspend fun insertSuspend(item: OfferBanner?): String {
        return DatabaseCollection().insertSuspend(item, OfferBanner.serializer())
    }

    suspend fun insertAllSuspend(items: List<OfferBanner>?) {
        DatabaseCollection().insertAllSuspend(items, OfferBanner.serializer())
    }

    fun retrieve(businessId: String, callback: (List<OfferBanner>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(businessId, OfferBanner.serializer()) { callback(it) }
    }

    suspend fun retrieveSuspend(businessId: String): List<OfferBanner> {
        return DatabaseCollection().findAllByBusinessIdSuspend(businessId, OfferBanner.serializer())
    }

    fun find(id: String, callback: (OfferBanner?) -> Unit) {
        DatabaseCollection().findOne(id, OfferBanner.serializer()) { callback(it) }
    }

    suspend fun findSuspend(id: String): OfferBanner? {
        return DatabaseCollection().findOneSuspend(id, OfferBanner.serializer())
    }
}
