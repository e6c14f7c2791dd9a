/*
 * Stores and reads Device records, opening a new DatabaseCollection on every call and encoding
 * with the plain Device serializer, with no tenant stamping or scoped query. Lookups deliver their
 * results through callbacks, and each suspend variant turns one of them into a single return value
 * with suspendCoroutine.
 */
package com.seldaro.storage.table.device

import com.seldaro.core.feature.device.model.Device
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeviceDatabaseTable : DatabaseTable() {

    /**
     * A null item or list returns early, so nothing reaches the collection.
     */
    fun insert(item: Device?) {
        if (item == null) return
        val collection =
            DatabaseCollection()
        collection.insert(item, Device.serializer())
    }

    fun insert(items: List<Device>?) {
        if (items == null) return
        val collection =
            DatabaseCollection()
        collection.insertAll(items, Device.serializer())
    }

    suspend fun insertSuspend(item: Device): String {
        val collection =
            DatabaseCollection()
        return collection.insertSuspend(item, Device.serializer())
    }

    suspend fun insertAllSuspend(items: List<Device>) {
        val collection =
            DatabaseCollection()
        collection.insertAllSuspend(items, Device.serializer())
    }

    /** All devices belonging to [userId]. */
    fun retrieveForUser(userId: String, callback: (List<Device>) -> Unit) {
        val collection =
            DatabaseCollection()
        // Matching on the user id is done entirely by findAllByUserId, and its list is passed to
        // the callback unchanged.
        collection.findAllByUserId(userId, Device.serializer()) {
            callback(it)
        }
    }

    suspend fun retrieveForUserSuspend(userId: String): List<Device> =
        suspendCoroutine { continuation ->
            retrieveForUser(userId) { continuation.resume(it) }
        }

    /** Resolve a single device by [id]. */
    fun find(id: String, callback: (Device?) -> Unit) {
        val collection =
            DatabaseCollection()
        collection.findOne(id, Device.serializer()) {
            callback(it)
        }
    }

    /**
     * Returns a nullable Device, the same type that find's callback receives, and stays suspended
     * if that callback never fires.
     */
    suspend fun findSuspend(id: String): Device? =
        suspendCoroutine { continuation ->
            find(id) { continuation.resume(it) }
        }
}
