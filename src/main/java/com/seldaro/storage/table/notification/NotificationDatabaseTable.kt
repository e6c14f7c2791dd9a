/*
 * Stores and looks up Notification records through a fresh DatabaseCollection and the Notification
 * serializer, querying by business id, by user id or by a single record id. Unlike the other
 * tables, the list insert runs without launching a coroutine and is batched into one call, and the
 * single insert drops null items.
 */
package com.seldaro.storage.table.notification

import com.seldaro.core.feature.notification.model.Notification
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable

class NotificationDatabaseTable : DatabaseTable() {

    fun insert(item: Notification?) {
        // A null notification is ignored here, while insertSuspend forwards a null item unchanged
        // to the collection.
        item?.let { DatabaseCollection().insert(it, Notification.serializer()) }
    }

    fun insert(items: List<Notification>?) {
        // The whole list goes to insertAll in one call, with no coroutine launched here, and a
        // null list is skipped.
        items?.let { DatabaseCollection().insertAll(it, Notification.serializer()) }
    }

    suspend fun insertSuspend(item: Notification?): String? =
        DatabaseCollection().insertSuspend(item, Notification.serializer())

    suspend fun insertAllSuspend(items: List<Notification>?) =
        DatabaseCollection().insertAllSuspend(items, Notification.serializer())

    fun retrieveForBusiness(businessId: String, callback: (List<Notification>) -> Unit) {
        DatabaseCollection().findAllByBusinessId(businessId, Notification.serializer()) {
            callback.invoke(it)
        }
    }

    /**
     * The suspend lookups accept a null id and pass it to the collection unchanged, unlike the
     * callback forms, which require a non-null id.
     */
    suspend fun retrieveForBusinessSuspend(businessId: String?): List<Notification?> =
        DatabaseCollection().findAllByBusinessIdSuspend(businessId, Notification.serializer())

    fun retrieveForUser(userId: String, callback: (List<Notification>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, Notification.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveForUserSuspend(userId: String?): List<Notification?> =
        DatabaseCollection().findAllByUserIdSuspend(userId, Notification.serializer())

    fun find(id: String, callback: (Notification?) -> Unit) {
        // The callback receives a nullable Notification, so the caller must handle the case where
        // nothing is passed back.
        DatabaseCollection().findOne(id, Notification.serializer()) { callback.invoke(it) }
    }

    suspend fun findSuspend(id: String?): Notification? =
        DatabaseCollection().findOneSuspend(id, Notification.serializer())
}
