/*
 * Mirrors the Order table for Sale records: writes go through a tenant-stamping serializer, and
 * reads go through TenantScope.scopedQuery filters with Sale.serializer(). Each call creates its
 * own DatabaseCollection, so the only state held is tenantSerializer.
 */
package com.seldaro.storage.table.sale

import com.seldaro.core.feature.sale.model.Sale
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable

class SaleDatabaseTable : DatabaseTable() {
    /**
     * This wraps Sale.serializer() once for reuse by every insert.
     */
    private val tenantSerializer = TenantStamp.stampingSerializer(Sale.serializer())

    fun insert(item: Sale?) {
        item?.let { DatabaseCollection().insert(it, tenantSerializer) }
    }

    /**
     * Here the callback has no default, and it is called once insertAll has returned, whether or
     * not items is null.
     */
    fun insert(items: List<Sale>?, callback: () -> Unit) {
        items?.let { DatabaseCollection().insertAll(it, tenantSerializer) }
        callback()
    }

    suspend fun insertSuspend(item: Sale?): String {
        return DatabaseCollection().insertSuspend(item, tenantSerializer)
    }

    suspend fun insertAllSuspend(items: List<Sale>?) {
        DatabaseCollection().insertAllSuspend(items, tenantSerializer)
    }

    fun retrieve(businessId: String, callback: (List<Sale>) -> Unit) {
        DatabaseCollection().findAll(
            TenantScope.scopedQuery(mapOf("businessId" to businessId)), Sale.serializer()
        ) { callback(it) }
    }

    suspend fun retrieveSuspend(businessId: String): List<Sale> {
        return DatabaseCollection().findAllSuspend(
            TenantScope.scopedQuery(mapOf("businessId" to businessId)), Sale.serializer()
        )
    }

    fun find(id: String, callback: (Sale?) -> Unit) {
        DatabaseCollection().findAll(
            TenantScope.scopedQuery(mapOf("id" to id)), Sale.serializer()
        ) { callback(it.firstOrNull()) }
    }

    /**
     * This runs a scoped findAllSuspend by id: with duplicate matches the first row wins, and with
     * no match the result is null.
     */
    suspend fun findSuspend(id: String): Sale? {
        return DatabaseCollection().findAllSuspend(
            TenantScope.scopedQuery(mapOf("id" to id)), Sale.serializer()
        ).firstOrNull()
    }
}
