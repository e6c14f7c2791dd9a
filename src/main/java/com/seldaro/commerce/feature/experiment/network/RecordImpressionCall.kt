/*
 * Records an experiment impression through the REST API and reports the decoded reply, or null,
 * through the onResult callback. On each invocation the URL is built from the shared config, and
 * the request is posted as JSON with an idempotency key. A failed status, a blank body or any
 * error other than cancellation becomes onResult(null). The network object supplies only the Json
 * instance used for decoding.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.RecordImpressionRequest
import com.seldaro.core.feature.experiment.network.RecordImpressionResponse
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
import kotlinx.serialization.builtins.nullable

internal class RecordImpressionCall(
    private val onResult: (RecordImpressionResponse?) -> Unit,
    private val network: ExperimentNetwork,
    private val request: RecordImpressionRequest?,
) {
    suspend operator fun invoke() {
        // Declared outside the try so the success callback runs after the try; an exception thrown
        // by onResult there reaches the caller instead of being caught and followed by
        // onResult(null).
        var decoded: RecordImpressionResponse? = null
        try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/experiment/", "RECORD_IMPRESSION")
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A null request is sent as an empty body
                setBody(request)
            }
            val raw = httpResponse.bodyAsText()
            // Only the numeric status code is logged on a non-2xx response, even though the body
            // has already been read.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "recordImpression: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // A successful but empty reply, such as a 204, yields null without logging anything.
            if (raw.isBlank()) { onResult(null); return }
            // The nullable serializer turns a literal JSON null body into null instead of
            // throwing; malformed JSON throws into the catch below.
            val result = network.json.decodeFromString(
                RecordImpressionResponse.serializer().nullable,
                raw
            )
            decoded = result
        } catch (e: Throwable) {
            // Cancellation is rethrown so the coroutine stops, and no callback is made for it.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "recordImpression failed", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }
}
