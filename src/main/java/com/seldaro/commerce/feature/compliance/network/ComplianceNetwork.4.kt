package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportResponse
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportResponse
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Each call returns at once and delivers its outcome only through onResult. There is no
 * cancellation handle, and the scope lives as long as this instance.
 */
class ComplianceNetwork: IComplianceNetwork {
    /**
     * Shared AppJson configuration, exposed so the routines, which receive this instance, can
     * encode and decode with the same settings.
     */
    val json: Json = AppJson.json
    // Background scope; failures in one request are logged and do not cancel the others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ComplianceNetwork")
    )
    
    /**
     * All nine methods follow this pattern: launch the matching routine on the background scope,
     * passing this instance and the caller's callback.
     */
    override fun createExport(request: CreateDataExportRequest,
                              onResult: (CreateDataExportResponse) -> Unit) {
        // The routine starts on Dispatchers.Default. Unless it switches context, onResult runs off
        // the main thread, so UI callers must hop back themselves.
        scope.launch {
            // If the routine throws, the exception goes to the logging handler and this onResult
            // may never be called.
            createExportRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun retrieveExports(request: RetrieveDataExportRequest,
                                 onResult: (RetrieveDataExportResponse) -> Unit) {
        scope.launch {
            retrieveExportsRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun downloadExport(request: DownloadDataExportRequest,
                                onResult: (DownloadDataExportResponse) -> Unit) {
        scope.launch {
            downloadExportRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun createDeletion(request: CreateDataDeletionRequest,
                                onResult: (CreateDataDeletionResponse) -> Unit) {
        scope.launch {
            createDeletionRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun retrieveDeletions(request: RetrieveDataDeletionRequest,
                                   onResult: (RetrieveDataDeletionResponse) -> Unit) {
        scope.launch {
            retrieveDeletionsRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun cancelDeletion(request: CancelDataDeletionRequest,
                                onResult: (CancelDataDeletionResponse) -> Unit) {
        scope.launch {
            cancelDeletionRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun grantConsent(request: GrantConsentRequest,
                              onResult: (GrantConsentResponse) -> Unit) {
        scope.launch {
            grantConsentRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun revokeConsent(request: RevokeConsentRequest,
                               onResult: (RevokeConsentResponse) -> Unit) {
        scope.launch {
            revokeConsentRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    override fun retrieveConsents(request: RetrieveConsentRequest,
                                  onResult: (RetrieveConsentResponse) -> Unit) {
        scope.launch {
            retrieveConsentsRoutine(onResult, this@ComplianceNetwork, request);
        }
    }

    companion object {
        /**
         * Requires a ComplianceNetwork definition in Koin before the first call, otherwise Koin
         * throws. It is the same instance every time only if registered as a single.
         */
        fun shared(): ComplianceNetwork {
            return KoinPlatform.getKoin().get<ComplianceNetwork>()
        }
    }
}
