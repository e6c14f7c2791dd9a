/*
 * Persists and loads Coupon records via DatabaseCollection, with each method making its own
 * collection and supplying Coupon.serializer() for encoding and decoding. All coupons of a
 * business come from findAllByBusinessId, and a single coupon comes from findOne. Every operation
 * has a callback variant and a matching suspend variant.
 */
package com.seldaro.storage.table.inventory.coupon

import com.seldaro.core.feature.inventory.coupon.model.Coupon
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class CouponDatabaseTable : DatabaseTable() {
    /**
     * A null coupon or null list is dropped silently, so callers get no signal that nothing was
     * written.
     */
    fun insert(item: Coupon?) {
        if (item != null) DatabaseCollection().insert(item, Coupon.serializer())
    }

    fun insert(items: List<Coupon>?) {
        if (items != null) DatabaseCollection().insertAll(items, Coupon.serializer())
    }

    /**
     * Returns the string that the collection's insertSuspend gives back for the stored coupon.
     */
    suspend fun insertSuspend(item: Coupon): String {
        val collection = DatabaseCollection()
        return collection.insertSuspend(item, Coupon.serializer())
    }

    suspend fun insertAllSuspend(items: List<Coupon>) {
        val collection = DatabaseCollection()
        collection.insertAllSuspend(items, Coupon.serializer())
    }

    /**
     * The id is a business id, so every coupon of that business is delivered to the callback.
     */
    fun retrieve(id: String, callback: ((List<Coupon>?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(id, Coupon.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveSuspend(id: String): List<Coupon>? {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(id, Coupon.serializer())
    }

    fun retrieveAll(id: String, callback: ((List<Coupon>?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(id, Coupon.serializer()) { callback.invoke(it) }
    }

    suspend fun retrieveAllSuspend(id: String): List<Coupon>? {
        val collection = DatabaseCollection()
        return collection.findAllByBusinessIdSuspend(id, Coupon.serializer())
    }

    /**
     * Here id names one coupon, not a business; findOne's result is forwarded unchanged to the
     * callback.
     */
    fun find(id: String, callback: ((Coupon?) -> Unit)) {
        val collection = DatabaseCollection()
        collection.findOne(id, Coupon.serializer()) { callback.invoke(it) }
    }

    suspend fun findSuspend(id: String): Coupon? {
        val collection = DatabaseCollection()
        return collection.findOneSuspend(id, Coupon.serializer())
    }
}
