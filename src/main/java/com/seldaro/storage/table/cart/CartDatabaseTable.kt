/*
 * Stores and queries CartItem records by creating a new DatabaseCollection on every call. Writes
 * encode with tenantSerializer, which wraps CartItem.serializer() in TenantStamp so tenant data is
 * stamped onto each item. Queries and most deletes build their filter map through
 * TenantScope.scopedQuery and decode with the plain CartItem.serializer(). The suspend retrieval
 * methods wrap the callback versions, so they return only once the callback has fired.
 */
package com.seldaro.storage.table.cart

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable

import kotlinx.serialization.KSerializer

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CartDatabaseTable : DatabaseTable() {
    /**
     * Unlike the reads, inserts go through tenantSerializer rather than the plain
     * CartItem.serializer().
     */
    fun insert(item: CartItem) {
        val collection = DatabaseCollection()
        collection.insert(item, tenantSerializer)
    }

    fun insert(items: List<CartItem>) {
        val collection = DatabaseCollection()
        collection.insertAll(items, tenantSerializer)
    }

    suspend fun insertSuspend(item: CartItem): String {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, tenantSerializer)
    }

    suspend fun insertAllSuspend(items: List<CartItem>) {
        val collection = DatabaseCollection()
        return collection.insertAllSuspend(items, tenantSerializer)
    }

    fun retrieveForBusiness(
        businessId: String,
        callback: (List<CartItem>?) -> Unit
    ) {
        val collection = DatabaseCollection()
        // The businessId filter is wrapped by TenantScope.scopedQuery before it reaches findAll,
        // and the callback may receive null here.
        collection.findAll(TenantScope.scopedQuery(mapOf("businessId" to businessId)), CartItem.serializer()) { items ->
            callback(items)
        }
    }

    fun retrieveForUser(
        userId: String,
        callback: (List<CartItem>) -> Unit
    ) {
        val collection = DatabaseCollection()
        // This uses the same scoped findAll as retrieveForBusiness, but the callback type is a
        // non-null list.
        collection.findAll(TenantScope.scopedQuery(mapOf("userId" to userId)), CartItem.serializer()) { items ->
            callback(items)
        }
    }

    fun retrieveForUserBusinessStore(
        userId: String,
        businessId: String,
        storeId: String,
        callback: (List<CartItem>) -> Unit
    ) {
        val collection = DatabaseCollection()
        // The three keys are given to TenantScope.scopedQuery as one filter map.
        collection.findAll(
            TenantScope.scopedQuery(mapOf(
                "userId" to userId,
                "businessId" to businessId,
                "storeId" to storeId
            )),
            CartItem.serializer()
        ) { items ->
            callback(items)
        }
    }

    fun deleteForBusiness(businessId: String) {
        val collection = DatabaseCollection()
        // Every item matching the scoped businessId filter is deleted, not a single item.
        collection.delete(TenantScope.scopedQuery(mapOf("businessId" to businessId)), CartItem.serializer())
    }

    fun deleteForUserBusinessStore(
        userId: String,
        businessId: String,
        storeId: String
    ) {
        val collection = DatabaseCollection()
        collection.delete(
            TenantScope.scopedQuery(mapOf(
                "userId" to userId,
                "businessId" to businessId,
                "storeId" to storeId
            )),
            CartItem.serializer()
        )
    }


    /**
     * This takes no filter and deletes every item of the current tenant through a TenantScope query.
     */
    fun deleteAll() {
        val collection = DatabaseCollection()
        collection.delete(TenantScope.scopedQuery(emptyMap<String, String>()), CartItem.serializer())
    }

    fun delete(id: String) {
        val collection = DatabaseCollection()
        // This deletes by id alone, and no TenantScope query is built on this path.
        collection.delete(id, CartItem.serializer())
    }

    /**
     * suspendCoroutine resumes exactly once with the list the callback delivers. If the callback
     * never fires, the coroutine stays suspended, and a second resume throws
     * IllegalStateException.
     */
    suspend fun retrieveForUserSuspend(userId: String): List<CartItem> = suspendCoroutine { continuation ->
        retrieveForUser(userId) { items -> continuation.resume(items) }
    }

    suspend fun retrieveForUserBusinessStoreSuspend(
        userId: String,
        businessId: String,
        storeId: String
    ): List<CartItem> = suspendCoroutine { continuation ->
        retrieveForUserBusinessStore(userId, businessId, storeId) { items ->
            continuation.resume(items)
        }
    }

    // Stamps tenant data onto items when they are written
    private val tenantSerializer: KSerializer<CartItem> = TenantStamp.stampingSerializer(CartItem.serializer())
}
