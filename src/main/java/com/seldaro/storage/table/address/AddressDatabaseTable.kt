/*
 * Stores and reads Address records through DatabaseCollection, creating a new collection for each
 * call and passing Address.serializer() so the collection can encode and decode them. Lookups
 * report through callbacks, and the suspend variants wrap those callbacks.
 */
package com.seldaro.storage.table.address

import com.seldaro.core.feature.address.model.Address
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class AddressDatabaseTable : DatabaseTable() {

    fun insert(item: Address) {
        DatabaseCollection().insert(item, Address.serializer())
    }

    /**
     * A null list is treated as empty, so insertAll still runs, with no items.
     */
    fun insert(items: List<Address>?) {
        DatabaseCollection().insertAll(items.orEmpty(), Address.serializer())
    }

    suspend fun insertSuspend(item: Address): String =
        DatabaseCollection().insertSuspend(item, Address.serializer())

    suspend fun insertAllSuspend(items: List<Address>) {
        DatabaseCollection().insertAllSuspend(items, Address.serializer())
    }

    fun retrieveForUser(id: String, callback: (List<Address>) -> Unit) {
        DatabaseCollection().findAllByUserId(id, Address.serializer()) { items -> callback(items) }
    }

    fun retrieveForBusiness(businessId: String, callback: (List<Address>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(businessId, Address.serializer()) { callback(it) }
    }

    /**
     * Resumes when the callback fires. The callback must fire exactly once: a second call would
     * make resume throw, and no call would leave the caller suspended.
     */
    suspend fun retrieveForBusinessSuspend(businessId: String): List<Address> =
        suspendCoroutine { cont -> retrieveForBusiness(businessId) { cont.resume(it) } }

    /**
     * Passes userId as the match filter for deletion.
     */
    fun deleteForUser(userId: String) {
        DatabaseCollection().delete(mapOf("userId" to userId), Address.serializer())
    }

    suspend fun retrieveForUserSuspend(userId: String): List<Address> =
        suspendCoroutine { cont -> retrieveForUser(userId) { cont.resume(it) } }
}
