/*
 * Declares the compliance network contract for data deletion, data export and consent operations,
 * each offered in two forms. The plain methods take a request and report through an onResult
 * callback whose argument is nullable, so a call can end without a response. The suspend Async
 * methods return a Result instead, so failures travel inside it rather than as null. Both forms
 * share the same request and response types, letting callers pick callback or coroutine style per
 * call.
 */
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

public interface IComplianceNetwork {
    /**
     * The callback methods all have the same shape: one request object goes in and one nullable
     * response comes out through the callback. Nothing is returned, so the result is available
     * only inside onResult.
     */
    public fun createDeletion(
        request: CreateDataDeletionRequest,
        onResult: (CreateDataDeletionResponse?) -> Unit
    )
    public fun cancelDeletion(
        request: CancelDataDeletionRequest,
        onResult: (CancelDataDeletionResponse?) -> Unit
    )
    public fun retrieveDeletions(
        request: RetrieveDataDeletionRequest,
        onResult: (RetrieveDataDeletionResponse?) -> Unit
    )
    public fun createExport(
        request: CreateDataExportRequest,
        onResult: (CreateDataExportResponse?) -> Unit
    )
    public fun downloadExport(
        request: DownloadDataExportRequest,
        onResult: (DownloadDataExportResponse?) -> Unit
    )
    public fun retrieveExports(
        request: RetrieveDataExportRequest,
        onResult: (RetrieveDataExportResponse?) -> Unit
    )
    public fun grantConsent(
        request: GrantConsentRequest,
        onResult: (GrantConsentResponse?) -> Unit
    )
    /**
     * The revokeConsentRequest extension passes null here for blank bodies, non-success statuses
     * and exceptions.
     */
    public fun revokeConsent(
        request: RevokeConsentRequest,
        onResult: (RevokeConsentResponse?) -> Unit
    )
    public fun retrieveConsents(
        request: RetrieveConsentRequest,
        onResult: (RetrieveConsentResponse?) -> Unit
    )

    /**
     * These coroutine counterparts return Result, so callers read success or failure from it
     * rather than checking for null.
     */
    suspend fun createExportAsync(request: CreateDataExportRequest): Result<CreateDataExportResponse>

    suspend fun retrieveExportsAsync(request: RetrieveDataExportRequest): Result<RetrieveDataExportResponse>

    /**
     * Unlike the other methods, this one declares a nullable request, so callers may pass null and
     * implementations must accept it.
     */
    suspend fun downloadExportAsync(request: DownloadDataExportRequest?): Result<DownloadDataExportResponse>

    suspend fun createDeletionAsync(request: CreateDataDeletionRequest): Result<CreateDataDeletionResponse>

    suspend fun retrieveDeletionsAsync(request: RetrieveDataDeletionRequest): Result<RetrieveDataDeletionResponse>

    suspend fun cancelDeletionAsync(request: CancelDataDeletionRequest): Result<CancelDataDeletionResponse>

    suspend fun grantConsentAsync(request: GrantConsentRequest): Result<GrantConsentResponse>

    suspend fun revokeConsentAsync(request: RevokeConsentRequest): Result<RevokeConsentResponse>

    suspend fun retrieveConsentsAsync(request: RetrieveConsentRequest): Result<RetrieveConsentResponse>
}
