/*
 * Posts a job-status query to the data API and reports the decoded export status through a
 * callback rather than a return value. The endpoint is resolved before the try block, so a failure
 * there reaches the caller instead of onResult. Otherwise the result is null for a blank body, a
 * non-success status or any thrown error, and the decoded response when one is parsed.
 */
package com.seldaro.commerce.feature.dataio.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.dataio.network.ExportJobStatusResponse
import com.seldaro.core.feature.dataio.network.GetJobStatusRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

private suspend fun DataIONetwork.fetchExportJobStatus(
    request: GetJobStatusRequest,
    onResult: (ExportJobStatusResponse?) -> Unit,
) {
    val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/data/", "JOB_STATUS")
    try {
        // Drawn on each invocation rather than reused across calls.
        val key = IdempotencyKey.fresh()
        val response = seldaroClient.post {
            method = HttpMethod.Post
            url(url)
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", key)
            setBody(request)
        }
        val raw = response.bodyAsText()
        // This runs before the status check, so an error response with an empty body gives null
        // without a log entry.
        if (raw.isBlank()) { onResult(null); return }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e("DataIONetwork", "getExportJobStatus: HTTP ${response.status.value}")
            onResult(null)
            return
        }
        // Decoding as a nullable type lets a JSON null body give null, while malformed JSON throws
        // and lands in the catch below.
        onResult(json.decodeFromString<ExportJobStatusResponse?>(raw))
    } catch (t: Throwable) {
        // Rethrown so coroutine cancellation stops the caller instead of being reported as a null
        // result.
        if (t is CancellationException) throw t
        SeldaroLogger.e("DataIONetwork", "getExportJobStatus failed", t)
        onResult(null)
    }
}
