/*
 * Stores and reads Customer records, opening a new DatabaseCollection on every call. Writes encode
 * through a serializer wrapped by TenantStamp. Reads match on businessId through a query passed to
 * TenantScope.scopedQuery and decode with the plain Customer serializer. The callback methods do
 * the work, and each suspend variant wraps one of them with suspendCoroutine.
 */
package com.seldaro.storage.table.customer

import com.seldaro.core.feature.customer.model.Customer
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable
import kotlinx.serialization.KSerializer
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CustomerDatabaseTable : DatabaseTable() {

    // Stamps the tenant data onto customers as they are written.
    private val tenantSerializer: KSerializer<Customer> = TenantStamp.stampingSerializer(Customer.serializer())

    /**
     * A null item or list returns early, so nothing is written and no error is raised.
     */
    fun insert(item: Customer?) {
        if (item == null) return
        val collection = DatabaseCollection()
        collection.insert(item, tenantSerializer)
    }

    fun insert(items: List<Customer>?) {
        if (items == null) return
        val collection = DatabaseCollection()
        collection.insertAll(items, tenantSerializer)
    }

    suspend fun insertSuspend(item: Customer): String {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, tenantSerializer)
    }

    suspend fun insertAllSuspend(items: List<Customer>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, tenantSerializer)
    }

    fun retrieve(id: String, callback: (List<Customer>) -> Unit) {
        val collection = DatabaseCollection()
        collection.findAll(TenantScope.scopedQuery(mapOf("businessId" to id)), Customer.serializer()) {
            callback(it)
        }
    }

    /**
     * Resumes once with the list that retrieve delivers; if that callback never fires, the
     * coroutine stays suspended.
     */
    suspend fun retrieveSuspend(id: String): List<Customer> =
        suspendCoroutine { cont ->
            retrieve(id) { cont.resume(it) }
        }

    fun search(id: String, query: String, callback: (List<Customer>) -> Unit) {
        val collection = DatabaseCollection()
        collection.findAll(TenantScope.scopedQuery(mapOf("businessId" to id)), Customer.serializer()) { customers ->

            if (query.isBlank()) {
                callback(customers)
                return@findAll
            }

            // Matching is a case-insensitive substring test on name, email or mobile: query "ANN"
            // becomes "ann" and matches the name "Joanna".
            val q = query.lowercase()
            val filtered = customers.filter {
                it.name.lowercase().contains(q) ||
                        it.emailId.lowercase().contains(q) ||
                        it.mobile.lowercase().contains(q)
            }

            callback(filtered)
        }
    }

    suspend fun searchSuspend(id: String, query: String): List<Customer> =
        suspendCoroutine { cont ->
            search(id, query) { cont.resume(it) }
        }
}
