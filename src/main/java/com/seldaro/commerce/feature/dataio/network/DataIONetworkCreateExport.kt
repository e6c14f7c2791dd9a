/*
 * Sends one export request as JSON and reports the outcome only through onResult, never by return
 * value. It passes a decoded response on success, or null for a blank body, a non-success status
 * or any failure other than cancellation.
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.dataio.network.CreateExportRequest
import com.seldaro.core.feature.dataio.network.CreateExportResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/**
 * `POST` to the Data IO `CREATE_EXPORT` endpoint. Initiate a data export.
 */
internal suspend fun DataIONetwork.sendCreateExport(
    request: CreateExportRequest?,
    onResult: (CreateExportResponse?) -> Unit,
) {
    val spec = "CREATE_EXPORT"
    // Resolved outside the try block, so an exception here reaches the caller instead of becoming
    // onResult(null).
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", spec)

    try {
        // A new key is made on every call, so calling again after a failure sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        // Checked before the status, so a blank error response yields null without being logged.
        if (body.isBlank()) {
            onResult(null)
            return
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DataIONetwork", "createExport: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        val result = json.decodeFromString<CreateExportResponse?>(body)
        onResult(result)
    } catch (t: Throwable) {
        // Cancellation is rethrown so the calling coroutine stops rather than receiving null.
        if (t is CancellationException) throw t
        SeldaroLogger.e("DataIONetwork", "createExport failed", t)
        onResult(null)
    }
}
