/*
 * Mirrors the export call for imports: it posts the request as JSON under a fresh idempotency key,
 * then hands onResult the decoded import response. It passes null instead when the body is blank,
 * the status is not a success, or the call fails.
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.dataio.network.CreateImportRequest
import com.seldaro.core.feature.dataio.network.CreateImportResponse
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
 * `POST` to the Data IO `CREATE_IMPORT` endpoint. Initiate a data import.
 */
internal suspend fun DataIONetwork.sendCreateImport(
    request: CreateImportRequest?,
    onResult: (CreateImportResponse?) -> Unit,
) {
    val spec = "CREATE_IMPORT"
    // Built before the try, so a failure resolving the endpoint propagates to the caller and
    // onResult is not called.
    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", spec)

    try {
        val idempotencyKey = IdempotencyKey.fresh()
        val client = seldaroClient
        val response = client.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val body = response.bodyAsText()
        if (body.isBlank()) {
            onResult(null)
            return
        }
        // A non-blank body with an error status is logged with its code and reported as null; for
        // example, a 409 logs "createImport: HTTP 409".
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DataIONetwork", "createImport: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // The type argument is nullable, so a body that is a literal JSON null decodes to null and
        // is passed on as such.
        val result = json.decodeFromString<CreateImportResponse?>(body)
        onResult(result)
    } catch (t: Throwable) {
        // Any other throwable, including a decoding error, is logged and turned into null.
        if (t is CancellationException) throw t
        SeldaroLogger.e("DataIONetwork", "createImport failed", t)
        onResult(null)
    }
}
