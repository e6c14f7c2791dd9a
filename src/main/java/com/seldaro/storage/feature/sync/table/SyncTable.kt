/*
 * Stores, reads, updates and deletes SyncEvent rows through DatabaseCollection, scoped by a tenant
 * appId. Writes go through TenantStamp.stampingSerializer; insert passes it the chosen appId. Each
 * callback method has a suspend twin built on suspendCoroutine, so the callback must run exactly
 * once on every path or the coroutine never resumes. All reads go through retrieveByStatus.
 */
package com.seldaro.storage.feature.sync.table

import com.seldaro.core.extension.preserveBaseExact
import com.seldaro.core.feature.sync.model.SyncEvent
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.database.TenantScope
import com.seldaro.storage.database.TenantStamp
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume

/**
 * Table for managing persistent sync operations.
 */
class SyncTable : DatabaseTable() {

    /**
     * Built without an appId supplier, unlike the one insert builds per call; used only when
     * updateStatus writes a row back.
     */
    private val tenantSerializer = TenantStamp.stampingSerializer(SyncEvent.serializer())

    fun insert(event: SyncEvent, appId: String = TenantScope.activeAppId(), callback: (() -> Unit)? = null) {
        DatabaseCollection().insert(event, TenantStamp.stampingSerializer(SyncEvent.serializer()) { appId })
        callback?.invoke()
    }

    suspend fun insertSuspend(event: SyncEvent, appId: String = TenantScope.activeAppId()) {
        DatabaseCollection().insertSuspend(event, TenantStamp.stampingSerializer(SyncEvent.serializer()) { appId })
    }

    fun retrievePending(limit: Int = 50, callback: (List<SyncEvent>) -> Unit) {
        // Sorted by timestamp ascending, so the oldest pending events fill the limit first; a
        // limit of 50 with 80 pending returns the 50 oldest.
        val events = retrieveByStatus("PENDING")
                .sortedBy { it.timestamp }
                .take(limit)
        callback(events)
    }

    suspend fun retrievePendingSuspend(limit: Int = 50): List<SyncEvent> {
        return kotlin.coroutines.suspendCoroutine { continuation ->
            retrievePending(limit) { continuation.resume(it) }
        }
    }

    internal fun retrieveByStatus(status: String): List<SyncEvent> {
        // appId: the active tenant, the universal tenant ("") or no tenant at all.
        val query = mapOf(
            "status" to status,
            "appId" to listOf(TenantScope.activeAppId(), "", null).distinct()
        )
        var result: List<SyncEvent> = emptyList()
        // The list returned is only what findAll handed to this callback before it returned.
        DatabaseCollection().findAll(query, SyncEvent.serializer()) { result = it }
        return result
    }

    fun updateStatus(eventId: String, status: String, errorMessage: String?, retryCount: Int? = null, callback: (() -> Unit)? = null) {
        DatabaseCollection().findOne(eventId, SyncEvent.serializer()) { existing ->
            if (existing != null) {
                // Keep the loaded row's base columns unchanged while updating the status fields.
                val updated = existing.copy(
                    status = status,
                    retryCount = retryCount ?: existing.retryCount,
                    errorMessage = errorMessage
                ).preserveBaseExact(existing)
                DatabaseCollection().insert(
                    updated,
                    tenantSerializer
                )
                callback?.invoke()
            } else {
                // Calling back on a missing id too lets updateStatusSuspend resume instead of
                // hanging.
                callback?.invoke()
            }
        }
    }

    suspend fun updateStatusSuspend(eventId: String, status: String, errorMessage: String?, retryCount: Int? = null) {
        kotlin.coroutines.suspendCoroutine<Unit> { continuation ->
            updateStatus(eventId, status, errorMessage, retryCount) { continuation.resume(Unit) }
        }
    }

    fun delete(eventId: String, callback: (() -> Unit)? = null) {
        DatabaseCollection().delete(eventId, SyncEvent.serializer())
        callback?.invoke()
    }

    suspend fun deleteSuspend(eventId: String) {
        kotlin.coroutines.suspendCoroutine<Unit> { continuation ->
            delete(eventId) { continuation.resume(Unit) }
        }
    }
}
