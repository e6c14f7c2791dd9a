/*
 * Stores and looks up ledger entries, building a new DatabaseCollection on every call and passing
 * the LedgerEntry serializer each time. Each callback method has a suspend twin that wraps it with
 * suspendCoroutine and resumes with the callback's value, so the coroutine waits until that
 * callback fires.
 */
package com.seldaro.storage.feature.ledger.table

import com.seldaro.core.feature.ledger.model.LedgerEntry
import com.seldaro.storage.collection.DatabaseCollection
import com.seldaro.storage.table.DatabaseTable
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class LedgerTable : DatabaseTable() {
    fun insert(
        entry: LedgerEntry,
        callback: (() -> Unit)? = null
    ) {
        val collection = DatabaseCollection()
        collection.insert(entry, LedgerEntry.serializer())
        // Runs right after collection.insert returns, on the calling thread; a null callback is
        // skipped.
        callback?.invoke()
    }

    suspend fun insertSuspend(entry: LedgerEntry) = suspendCoroutine<Unit> { continuation ->
        insert(entry) { continuation.resume(Unit) }
    }


    fun retrieveByBusiness(
        businessId: String,
        callback: (List<LedgerEntry>) -> Unit
    ) {
        val collection = DatabaseCollection()
        collection.findAllByBusinessId(businessId, LedgerEntry.serializer()) { result ->
            callback(result)
        }
    }

    /**
     * Resuming the same continuation twice throws, so the callback must fire exactly once.
     */
    suspend fun retrieveByBusinessSuspend(businessId: String) = suspendCoroutine<List<LedgerEntry>> { continuation ->
        retrieveByBusiness(businessId) { continuation.resume(it) }
    }

    fun retrieveBySourceId(
        sourceId: String,
        callback: (LedgerEntry?) -> Unit
    ) {
        val collection = DatabaseCollection()
        // Single-field filter matching entries whose sourceId equals the argument.
        val mappedBy = mapOf("sourceId" to sourceId)
        collection.findOne(mappedBy, LedgerEntry.serializer()) { result ->
            callback(result)
        }
    }

    suspend fun retrieveBySourceIdSuspend(sourceId: String) = suspendCoroutine<LedgerEntry?> { continuation ->
        retrieveBySourceId(sourceId) { continuation.resume(it) }
    }
}
