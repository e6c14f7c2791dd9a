/*
 * Builds the compliance endpoint for the RETRIEVE_DATA_EXPORT operation, posts the export request
 * there as JSON with a new Idempotency-Key, and delivers a decoded RetrieveDataExportResponse or
 * null to onResult.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable

internal suspend fun ComplianceNetwork.performRetrieveExports(
    onResult: (RetrieveDataExportResponse?) -> Unit,
    request: RetrieveDataExportRequest,
) {
    val top = "/api/compliance/"
    val subPath = "RETRIEVE_DATA_EXPORT"
    val finalUrl = SeldaroConfig.shared().getRestApiEndPointFor(top, subPath)

    try {
        // The key is generated inside the try, so an error while creating it is also reported as
        // onResult(null).
        val idem = IdempotencyKey.fresh()
        val resp: HttpResponse =
            seldaroClient.post {
                method = HttpMethod.Post
                url(finalUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }

        val bodyText = resp.bodyAsText()
        if (bodyText.isBlank()) {
            SeldaroLogger.e("ComplianceNetwork", "retrieveExports: null response")
            onResult(null)
            return
        }
        SeldaroLogger.d("ComplianceNetwork", "retrieveExports: success")
        // A non-success status is reported as null even when its body holds JSON, because the body
        // is never decoded on this path.
        if (!resp.status.isSuccess()) {
            SeldaroLogger.e("ComplianceNetwork", "retrieveExports: HTTP ${resp.status.value}")
            onResult(null)
            return
        }
        // A body holding the literal null decodes to null through the nullable serializer; any
        // other decoding error falls into the catch.
        onResult(json.decodeFromString(RetrieveDataExportResponse.serializer().nullable, bodyText))
    } catch (e: Throwable) {
        // Cancellation must reach the caller's coroutine, while every other Throwable is logged
        // with its stack trace and turned into a null result.
        if (e is CancellationException) throw e
        SeldaroLogger.e("ComplianceNetwork", "retrieveExports failed: ${e.message}", e)
        onResult(null)
    }
}
