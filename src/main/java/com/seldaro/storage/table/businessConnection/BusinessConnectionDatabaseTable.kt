/*
 * Stores and reads BusinessConnection records by creating a new DatabaseCollection on every call
 * and handing it BusinessConnection.serializer() to encode and decode them. The write and read
 * operations come in a plain or callback form and in a suspend form. No state is kept between
 * calls, so they can be made in any order.
 */
package com.seldaro.storage.table.businessConnection

import com.seldaro.core.feature.business.connection.model.BusinessConnection
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

/**
 * Database table for business connections.
 */
class BusinessConnectionDatabaseTable : DatabaseTable() {

    fun insert(item: BusinessConnection?) {
        // A null item is skipped silently, so nothing is written and no error is raised.
        item?.let {
            val collection = DatabaseCollection()
            collection.insert(it, BusinessConnection.serializer())
        }
    }

    fun insert(items: List<BusinessConnection>?) {
        // A null list is skipped, but an empty list is still passed on to insertAll.
        items?.let {
            val collection = DatabaseCollection()
            collection.insertAll(it, BusinessConnection.serializer())
        }
    }

    suspend fun insertSuspend(item: BusinessConnection): String {
        val collection = DatabaseCollection()
        // The string from the collection's insertSuspend is returned unchanged.
        return collection.insertSuspend(item, BusinessConnection.serializer())
    }

    suspend fun insertAllSuspend(items: List<BusinessConnection>) {
        val collection = DatabaseCollection()
        return collection.insertAllSuspend(items, BusinessConnection.serializer())
    }

    fun retrieve(
        businessId: String,
        callback: (List<BusinessConnection>?) -> Unit
    ) {
        val collection = DatabaseCollection()
        // The callback receives the collection's result as it is, and that result may be null.
        collection.findAllByBusinessId(businessId, BusinessConnection.serializer()) { items ->
            callback(items)
        }
    }

    suspend fun retrieveSuspend(businessId: String): List<BusinessConnection>? {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(businessId, BusinessConnection.serializer())
    }

    fun find(
        id: String,
        callback: (BusinessConnection?) -> Unit
    ) {
        val collection = DatabaseCollection()
        // The lookup is by id, not by businessId, and the callback gets the collection's result,
        // which may be null.
        collection.findOne(id, BusinessConnection.serializer()) { item ->
            callback(item)
        }
    }

    suspend fun findSuspend(id: String): BusinessConnection? {
        val collection = DatabaseCollection()
        return collection.findOneSuspend(id, BusinessConnection.serializer())
    }
}
