/*
 * Maps cart item storage operations onto DatabaseCollection, building a new DatabaseCollection for
 * every call and passing CartItem.serializer() with it. Query methods build a map from column name
 * to value, hand it to findAll or findOne, and forward the resulting list to the caller's
 * callback. Each suspend variant wraps one of those callback methods with suspendCoroutine and
 * resumes with the list it receives. Write methods that take a callback invoke it as soon as the
 * collection call returns, without waiting on any result from it.
 */
package com.seldaro.storage.table.cart

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class CartItemDatabaseTable :DatabaseTable() {

    fun insert(item: CartItem?, callback: () -> Unit) {
        // A null item skips the write, but the callback below still runs, so callers cannot tell
        // from the callback alone whether anything was stored.
        item?.let { DatabaseCollection().insert(it, CartItem.serializer()) }
        callback.invoke()
    }
    /**
     * Each element goes through the single-item insert with an empty callback, so only this outer
     * callback reports completion, exactly once, even for a null or empty list.
     */
    fun insert(items: List<CartItem>?, callback: () -> Unit) {
        items?.let { _list-> _list.forEach {
            insert(it) {}
        } }
        callback.invoke()
    }
    /**
     * Returns whatever the collection's insertSuspend returns; a null item is handed through
     * rather than filtered here as in insert.
     */
    suspend fun insertSuspend(item: CartItem?): String? {
        return DatabaseCollection().insertSuspend(item, CartItem.serializer())
    }

    suspend fun insertAllSuspend(items: List<CartItem>?) {
        DatabaseCollection().insertAllSuspend(items, CartItem.serializer())
    }

    fun update(item: CartItem?, callback: () -> Unit) {
        item?.let { DatabaseCollection().updateOne(it, CartItem.serializer()) }
        callback.invoke()
    }

    fun update(item: CartItem) {
        // Sends productId, userId, businessId and storeId as the column map alongside the whole
        // item.
        val columns = mapOf(
            "productId" to item.productId,
            "userId" to item.userId,
            "businessId" to item.businessId,
            "storeId" to item.storeId,
        )
        DatabaseCollection().updateOne(item, columns, CartItem.serializer())
    }

    fun delete(id: String) {
        DatabaseCollection().delete(id, CartItem.serializer())
    }

    fun deleteInventory(id: String, inventoryId: String) {
        // The id parameter is used as the productId value, paired with inventoryId, so both
        // columns go into the delete filter.
        val columns = mapOf<String, Any>(Pair("productId", id), Pair("inventoryId", inventoryId))
        DatabaseCollection().delete(columns, CartItem.serializer())
    }

    fun deleteAll() {
        DatabaseCollection().deleteAll(CartItem.serializer())
    }

    fun retrieve(id: String, callback: (List<CartItem>) -> Unit) {
        // A null result from findOne becomes an empty list, so the callback always receives a list
        // of zero or one item.
        DatabaseCollection().findOne(id,CartItem.serializer())
        {item-> callback.invoke(if(item!=null) listOf(item) else listOf())}
    }
    /**
     * Suspends until retrieve's callback fires; a second resume on the same continuation would
     * throw IllegalStateException, so this depends on findOne calling back once.
     */
    suspend fun retrieveSuspend(id: String):List<CartItem> = suspendCoroutine { cont ->
        retrieve(id){ cont.resume(it) }
    }

    fun retrieveForProduct(id: String, callback: (List<CartItem>) -> Unit) {
        val columns = mapOf<String, Any>(Pair("productId", id))
        DatabaseCollection().findAll(
            columns, CartItem.serializer()
        ) {
            callback.invoke(it)
        }
    }
    suspend fun retrieveForProductSuspend(id: String) = suspendCoroutine<List<CartItem>> { cont ->
        retrieveForProduct(id){ cont.resume(it) }
    }

    fun retrieveForCustomer(id: String, customerId: String, callback: (List<CartItem>) -> Unit) {
        // Combines productId with customerId, so both columns go into the filter.
        val columns =
            mapOf<String, Any>(Pair("productId", id), Pair("customerId", customerId))
        DatabaseCollection().findAll(columns, CartItem.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveForCustomerSuspend(id: String, customerId: String) = suspendCoroutine<List<CartItem>> { cont ->
        retrieveForCustomer(id, customerId){ cont.resume(it) }
    }

    fun retrieveForBusiness(id: String, callback: (List<CartItem>) -> Unit) {
        val columns = mapOf<String, Any>(Pair("businessId", id))
        DatabaseCollection().findAll(
            columns,
            CartItem.serializer()
        ) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveForBusinessSuspend(id: String) = suspendCoroutine<List<CartItem>> { cont ->
        retrieveForBusiness(id){ cont.resume(it) }
    }

    fun retrieveForUser(id: String, userId: String, callback: (List<CartItem>) -> Unit) {
        // Same shape as retrieveForCustomer but filters on userId instead of customerId.
        val columns = mapOf<String, Any>(Pair("productId", id), Pair("userId", userId))
        DatabaseCollection().findAll(
            columns, CartItem.serializer()
        ) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveForUserSuspend(id: String, userId: String) = suspendCoroutine<List<CartItem>> { cont ->
        retrieveForUser(id, userId){ cont.resume(it) }
    }

    fun retrieveForGuest(id: String, callback: (List<CartItem>) -> Unit) {
        // Filters only by productId.
        val columns = mapOf<String, Any>(Pair("productId", id))
        DatabaseCollection().findAll(
            columns, CartItem.serializer()
        ) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveForGuestSuspend(id: String) = suspendCoroutine<List<CartItem>> { cont ->
        retrieveForGuest(id){ cont.resume(it) }
    }

    fun retrieve(callback: (List<CartItem>) -> Unit) {
        // An empty column map passes findAll no filter condition at all.
        val columns = mapOf<String, Any>()
        DatabaseCollection().findAll(
            columns, CartItem.serializer()
        ) {
            callback.invoke(it)
        }
    }
    /**
     * Wraps the no-argument retrieve, not the id-based overload.
     */
    suspend fun retrieveAllSuspend() = suspendCoroutine<List<CartItem>> { cont ->
        retrieve{ cont.resume(it) }
    }
}
