/*
 * Gives callers a read-only view of compliance data, namely export and deletion requests, the
 * latest of each, and consent records. Every property and lookup is forwarded to a repository, and
 * the handler holds no data of its own.
 */
package com.seldaro.commerce.feature.compliance.handler

import com.seldaro.commerce.feature.compliance.repository.ComplianceRepository
import com.seldaro.core.feature.compliance.model.ConsentRecord
import com.seldaro.core.feature.compliance.model.DataDeletionRequest
import com.seldaro.core.feature.compliance.model.DataExportRequest
import kotlinx.coroutines.flow.StateFlow
import org.koin.mp.KoinPlatform

class ComplianceHandler {
    /**
     * Obtained once when the handler is constructed, so every forwarded call on this handler
     * reaches the same repository object.
     */
    private val repository = ComplianceRepository.shared()

    /**
     * A getter rather than a stored field, so each access reads the repository's flow afresh.
     */
    val exportRequests: StateFlow<List<DataExportRequest>> get() = repository.exportRequests

    val latestExport: StateFlow<DataExportRequest?> get() = repository.latestExport

    fun findExportById(id: String): DataExportRequest? = repository.findExportById(id)

    val deletionRequests: StateFlow<List<DataDeletionRequest>> get() = repository.deletionRequests

    val latestDeletion: StateFlow<DataDeletionRequest?> get() = repository.latestDeletion

    fun findDeletionById(id: String): DataDeletionRequest? = repository.findDeletionById(id)

    val consentRecords: StateFlow<List<ConsentRecord>> get() = repository.consentRecords

    fun findConsentByType(userId: String, consentType: String): ConsentRecord? =
        repository.findConsentByType(userId, consentType)

    companion object {
        // Resolved from the root scope of the global Koin instance
        fun shared(): ComplianceHandler = KoinPlatform.getKoin().get()
    }
}
