/*
 * Reads and writes MeetUpProfile records by handing each call to a newly built DatabaseCollection
 * along with the MeetUpProfile serializer. Callback and fire-and-forget methods serve
 * non-coroutine callers, while the suspend methods return results directly.
 */
package com.seldaro.storage.table.meetup

import com.seldaro.core.feature.meetup.model.MeetUpProfile
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class MeetUpProfileDatabaseTable : DatabaseTable() {

    fun insert(item: MeetUpProfile) {
        DatabaseCollection().insert(item, MeetUpProfile.serializer())
    }

    fun insert(items: List<MeetUpProfile>?) {
        // The list is walked inside the inherited scope, so this returns before anything is
        // stored, and a null list launches a coroutine that does nothing.
        scope.launch {
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: MeetUpProfile?): String? =
        DatabaseCollection().insertSuspend(item, MeetUpProfile.serializer())

    suspend fun insertAllSuspend(items: List<MeetUpProfile>?) =
        DatabaseCollection().insertAllSuspend(items, MeetUpProfile.serializer())

    fun retrieve(userId: String, callback: (List<MeetUpProfile>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, MeetUpProfile.serializer()) {
            callback.invoke(it)
        }
    }

    suspend fun retrieveSuspend(userId: String?): List<MeetUpProfile?> =
        DatabaseCollection().findAllByUserIdSuspend(userId, MeetUpProfile.serializer())

}
