/*
 * Stores and reads Brand records through a DatabaseCollection, creating a new collection in every
 * method and handing it Brand.serializer(). Lists of brands are fetched by business id through
 * findAllByBusinessId, and single brands by id through findOne. Each of these comes in a callback
 * form and a suspend form.
 */
package com.seldaro.storage.table.inventory.brand

import com.seldaro.core.feature.inventory.brand.model.Brand
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class BrandDatabaseTable : DatabaseTable() {
    /**
     * Null input is ignored without any call; the list overload does the same for a null list.
     */
    fun insert(item: Brand?) {
        if (item != null) DatabaseCollection().insert(item, Brand.serializer())
    }

    fun insert(items: List<Brand>?) {
        if (items != null) DatabaseCollection().insertAll(items, Brand.serializer())
    }

    suspend fun insertSuspend(item: Brand): String {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, Brand.serializer())
    }

    suspend fun insertAllSuspend(items: List<Brand>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, Brand.serializer())
    }

    /**
     * The id here is passed as a business id, so the result is every brand of that business, not
     * one brand.
     */
    fun retrieve(id: String, callback: ((List<Brand>?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(id, Brand.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveSuspend(id: String): List<Brand>? {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(id, Brand.serializer())
    }

    /**
     * Sends the same findAllByBusinessId query as retrieve, so both give the same list for the
     * same id.
     */
    fun retrieveAll(id: String, callback: ((List<Brand>?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(id, Brand.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveAllSuspend(id: String): List<Brand>? {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(id, Brand.serializer())
    }

    /**
     * Here id names a single brand rather than a business, and findOne's result is forwarded
     * unchanged.
     */
    fun find(id: String, callback: ((Brand?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findOne(id, Brand.serializer()) { callback.invoke(it) }
    }

    suspend fun findSuspend(id: String): Brand? {
        val collection = DatabaseCollection()
        return collection.findOneSuspend(id, Brand.serializer())
    }
}
