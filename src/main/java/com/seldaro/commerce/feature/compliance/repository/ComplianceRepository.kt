/*
 * Keeps compliance state for data export requests, data deletion requests and consent records,
 * plus the most recent export and deletion request. Callers observe each value as a read-only
 * StateFlow, while the internal emit functions replace a whole value at once. The lookup functions
 * search the current snapshot synchronously and do not suspend. clear resets every flow to an
 * empty list or a default-constructed request. The instance comes from the Koin root scope, so it
 * must be registered there before shared is called.
 */
package com.seldaro.commerce.feature.compliance.repository

import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ComplianceRepository {
    /**
     * Resolves the instance from Koin's root scope on each call; Koin throws if no definition is
     * registered there.
     */
    companion object { fun shared(): ComplianceRepository = KoinPlatform.getKoin().scopeRegistry.rootScope.get() }

    /**
     * Every flow starts empty or default, so collectors always get a value before any emit.
     */
    private val _exportRequestsState = MutableStateFlow<List<DataExportRequest>>(ArrayList())
    private val _latestExportState = MutableStateFlow(DataExportRequest())
    private val _deletionRequestsState = MutableStateFlow<List<DataDeletionRequest>>(ArrayList())
    private val _latestDeletionState = MutableStateFlow(DataDeletionRequest())
    private val _consentRecordsState = MutableStateFlow<List<ConsentRecord>>(ArrayList())

    val exportRequests: StateFlow<List<DataExportRequest>> get() = _exportRequestsState
    /**
     * Emitting on a MutableStateFlow does not suspend, and an equal value is conflated, so
     * collectors are not notified again.
     */
    internal suspend fun emitExportRequests(value: List<DataExportRequest>) { _exportRequestsState.emit(value) }
    val latestExport: StateFlow<DataExportRequest> get() = _latestExportState
    internal suspend fun emitLatestExport(value: DataExportRequest) { _latestExportState.emit(value) }
    val deletionRequests: StateFlow<List<DataDeletionRequest>> get() = _deletionRequestsState
    internal suspend fun emitDeletionRequests(value: List<DataDeletionRequest>) { _deletionRequestsState.emit(value) }
    val latestDeletion: StateFlow<DataDeletionRequest> get() = _latestDeletionState
    internal suspend fun emitLatestDeletion(value: DataDeletionRequest) { _latestDeletionState.emit(value) }
    val consentRecords: StateFlow<List<ConsentRecord>> get() = _consentRecordsState
    internal suspend fun emitConsentRecords(value: List<ConsentRecord>) { _consentRecordsState.emit(value) }

    fun findExportById(id: String): DataExportRequest? {
        // An empty id returns null at once, without scanning the list.
        if (id.isEmpty()) return null
        return _exportRequestsState.value.firstOrNull { it.id == id }
    }

    fun findDeletionById(id: String): DataDeletionRequest? {
        if (id.isEmpty()) return null
        return _deletionRequestsState.value.firstOrNull { it.id == id }
    }

    /**
     * Unlike the id lookups, this has no empty guard; it compares the consent type's string value
     * and returns the first match in list order.
     */
    fun findConsentByType(userId: String, consentType: String): ConsentRecord? {
        return _consentRecordsState.value.firstOrNull {
            it.userId == userId && it.consentType.value == consentType
        }
    }

    /**
     * Assigns value directly, so it can reset state from code that is not running in a coroutine.
     */
    fun clear() {
        _exportRequestsState.value = ArrayList()
        _latestExportState.value = DataExportRequest()
        _deletionRequestsState.value = ArrayList()
        _latestDeletionState.value = DataDeletionRequest()
        _consentRecordsState.value = ArrayList()
    }
}
