/*
 * Stores and queries Order records through DatabaseCollection, stamping writes and scoping reads
 * by tenant. Inserts serialize with tenantSerializer, while every read wraps its filter map in
 * TenantScope.scopedQuery and decodes with Order.serializer(). Lookups by id go through findAll
 * rather than findOne, so they also pass through the tenant scope.
 */
package com.seldaro.storage.table.order

import com.seldaro.core.feature.order.model.Order
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable

// Writes go through a tenant-stamping serializer; reads use the plain serializer.
class OrderDatabaseTable : DatabaseTable() {
    /**
     * This is built once per table instance and shared by all four write methods.
     */
    private val tenantSerializer = TenantStamp.stampingSerializer(Order.serializer())

    fun insert(item: Order?) {
        item?.let { DatabaseCollection().insert(it, tenantSerializer) }
    }

    /**
     * The callback runs after insertAll returns, and it also runs when items is null, so callers
     * are notified even when nothing was written. It defaults to a no-op.
     */
    fun insert(items: List<Order>?, callback: () -> Unit = {}) {
        items?.let { DatabaseCollection().insertAll(it, tenantSerializer) }
        callback()
    }

    suspend fun insertSuspend(item: Order?): String {
        return DatabaseCollection().insertSuspend(item, tenantSerializer)
    }

    suspend fun insertAllSuspend(items: List<Order>?) {
        DatabaseCollection().insertAllSuspend(items, tenantSerializer)
    }

    fun retrieve(businessId: String, callback: (List<Order>) -> Unit) {
        DatabaseCollection().findAll(
            TenantScope.scopedQuery(mapOf("businessId" to businessId)), Order.serializer()
        ) { callback(it) }
    }

    suspend fun retrieveSuspend(businessId: String): List<Order> {
        return DatabaseCollection().findAllSuspend(
            TenantScope.scopedQuery(mapOf("businessId" to businessId)), Order.serializer()
        )
    }

    fun retrieveForUser(userId: String, callback: (List<Order>) -> Unit) {
        DatabaseCollection().findAll(
            TenantScope.scopedQuery(mapOf("userId" to userId)), Order.serializer()
        ) { callback(it) }
    }

    suspend fun retrieveForUserSuspend(userId: String): List<Order> {
        return DatabaseCollection().findAllSuspend(
            TenantScope.scopedQuery(mapOf("userId" to userId)), Order.serializer()
        )
    }

    /**
     * The scoped query can match several rows, but only the first reaches the callback, and an
     * empty result gives null.
     */
    fun find(id: String, callback: (Order?) -> Unit) {
        DatabaseCollection().findAll(
            TenantScope.scopedQuery(mapOf("id" to id)), Order.serializer()
        ) { callback(it.firstOrNull()) }
    }

    suspend fun findSuspend(id: String): Order? {
        return DatabaseCollection().findAllSuspend(
            TenantScope.scopedQuery(mapOf("id" to id)), Order.serializer()
        ).firstOrNull()
    }
}
