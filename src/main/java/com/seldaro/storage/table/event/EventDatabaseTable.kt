/*
 * Persists and reads Event records, creating a new DatabaseCollection per call with
 * Event.serializer(); reads are keyed by user id.
 */
package com.seldaro.storage.table.event

import com.seldaro.core.feature.event.model.Event
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlinx.coroutines.launch

class EventDatabaseTable : DatabaseTable() {

    fun insert(item: Event) {
        DatabaseCollection().insert(item, Event.serializer())
    }

    fun insert(items: List<Event>?) {
        // Returns at once while the items are inserted one by one inside scope from DatabaseTable,
        // so callers cannot await completion and a null list inserts nothing.
        scope.launch {
            items?.forEach { insert(it) }
        }
    }

    suspend fun insertSuspend(item: Event): String {
        return DatabaseCollection().insertSuspend(item, Event.serializer())
    }

    suspend fun insertAllSuspend(items: List<Event>) {
        return DatabaseCollection().insertAllSuspend(items, Event.serializer())
    }

    fun retrieve(userId: String, callback: (List<Event>) -> Unit) {
        DatabaseCollection().findAllByUserId(userId, Event.serializer(), callback)
    }

    suspend fun retrieveSuspend(userId: String): List<Event> {
        // Uses the collection's own suspend query rather than wrapping the callback form.
        return DatabaseCollection().findAllByUserIdSuspend(userId, Event.serializer())
    }
}
