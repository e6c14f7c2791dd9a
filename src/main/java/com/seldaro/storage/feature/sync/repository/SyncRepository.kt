/*
 * Lets coroutine callers insert, list, update and delete sync events in a SyncTable, moving every
 * table call onto storageDispatcher with withContext. The repository holds only its own table
 * instance, and each method makes a single dispatched table call.
 */
package com.seldaro.storage.feature.sync.repository

import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.storage.database.storageDispatcher
import com.seldaro.storage.feature.sync.table.SyncTable
import kotlinx.coroutines.withContext

class SyncRepository {

    private val table = SyncTable()

    /**
     * The appId default is read on every call, so a changed SeldaroClientConfig.appId applies to
     * later inserts.
     */
    suspend fun insertEvent(
        eventId: String,
        eventType: String,
        payload: String,
        timestamp: Long,
        status: String = "PENDING",
        appId: String = SeldaroClientConfig.appId
    ) {
        withContext(storageDispatcher) {
            val event = SyncEvent(
                eventId,
                eventType = eventType,
                payload = payload,
                timestamp = timestamp,
                status = status
            )
            // Copies eventId into id as well, so the id field holds the same key that
            // updateEventStatus and deleteEvent take.
            event.id = eventId
            table.insertSuspend(event, appId)
        }
    }

    suspend fun getPendingEvents(limit: Long = 50): List<SyncEvent> = withContext(storageDispatcher) {
        // toInt keeps only the low 32 bits of the Long, so the default 50 passes through as 50 but
        // a limit above Int.MAX_VALUE wraps.
        table.retrievePendingSuspend(limit.toInt())
    }

    suspend fun getEventsByStatus(status: String): List<SyncEvent> = withContext(storageDispatcher) {
        table.retrieveByStatus(status)
    }

    suspend fun updateEventStatus(
        eventId: String,
        status: String,
        errorMessage: String? = null,
        retryCount: Int? = null
    ) {
        withContext(storageDispatcher) {
            // Null errorMessage and retryCount reach the table unchanged.
            table.updateStatusSuspend(eventId, status, errorMessage, retryCount)
        }
    }

    suspend fun deleteEvent(eventId: String) {
        withContext(storageDispatcher) {
            table.deleteSuspend(eventId)
        }
    }
}
