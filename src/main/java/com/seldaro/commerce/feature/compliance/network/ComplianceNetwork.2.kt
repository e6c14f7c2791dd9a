package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json

/**
 * Each call reports through onResult instead of returning; null stands for a blank body, a non-2xx
 * status or any thrown error.
 */
class ComplianceNetwork {

    val json: Json = Json

    suspend fun createExport(
        onResult: (CreateDataExportResponse?) -> Unit,
        request: CreateDataExportRequest,
    ) {
        coroutineScope {
            val endpoint="/api/compliance/"
            val path=SeldaroConfig.shared().getRestApiEndPointFor(endpoint,"CREATE_DATA_EXPORT")
            try {
                // A new key is made on every invocation, so calling this method again is a
                // separate request to the server, not a repeat of the earlier one.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = getSeldaroClient().post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val text = response.bodyAsText()
                // The blank-body check runs before the status check, so an empty reply is reported
                // as null whatever its status.
                if (text.isBlank()) {
                    SeldaroLogger.e("ComplianceNetwork", "createExport: null response")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("ComplianceNetwork", "createExport: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComplianceNetwork", "createExport: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // A body that fails to decode throws into the catch below and is also reported as
                // null.
                onResult(json.decodeFromString<CreateDataExportResponse?>(text))
            } catch (ex: Throwable) {
                // Rethrown so that cancelling the caller stops this call instead of being logged
                // and reported as a null result by the catch-all below.
                if (ex is CancellationException) throw ex
                SeldaroLogger.e("ComplianceNetwork", "createExport failed: ${ex.message}", ex)
                onResult(null)
            }
        }
    }

    suspend fun downloadExport(
        onResult: (DownloadDataExportResponse?) -> Unit,
        request: DownloadDataExportRequest,
    ) {
        coroutineScope {
            val endpoint="/api/compliance/"
            val path=SeldaroConfig.shared().getRestApiEndPointFor(endpoint,"DOWNLOAD_DATA_EXPORT")
            try {
                // Same key and null rules as createExport.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = getSeldaroClient().post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e("ComplianceNetwork", "downloadExport: null response")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("ComplianceNetwork", "downloadExport: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComplianceNetwork", "downloadExport: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                onResult(json.decodeFromString<DownloadDataExportResponse?>(text))
            } catch (ex: Throwable) {
                if (ex is CancellationException) throw ex
                SeldaroLogger.e("ComplianceNetwork", "downloadExport failed: ${ex.message}", ex)
                onResult(null)
            }
        }
    }
}
