/*
 * Requests an experiment from the REST API and passes the decoded response, or null, to onResult.
 * The request is posted as JSON with an idempotency key, and the status is checked before the body
 * is decoded with the network's Json instance. A non-2xx status, a blank body or a thrown error
 * becomes a null result, and all of these are logged except the blank body. Cancellation
 * propagates instead.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.RetrieveExperimentRequest
import com.seldaro.core.feature.experiment.network.RetrieveExperimentResponse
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

internal class RetrieveExperimentCall(
    private val onResult: (RetrieveExperimentResponse?) -> Unit,
    private val network: ExperimentNetwork,
    private val request: RetrieveExperimentRequest?,
) {
    suspend operator fun invoke() {
        try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/experiment/", "RETRIEVE_EXPERIMENT")
            // A key is obtained on each invocation and sent in the Idempotency-Key header.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A null request is sent as an empty body
                setBody(request)
            }
            val raw = httpResponse.bodyAsText()
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "retrieve: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }
            // An empty success body, for example a 204, is reported as null and is not logged.
            if (raw.isBlank()) { onResult(null); return }
            // Decoding with the nullable serializer maps a JSON null body to a null result rather
            // than an exception.
            val result = network.json.decodeFromString(
                RetrieveExperimentResponse.serializer().nullable,
                raw
            )
            onResult(result)
        } catch (e: Throwable) {
            // Rethrowing cancellation lets the coroutine end without a callback; every other
            // Throwable is logged and reported as null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "retrieve failed", e)
            onResult(null)
        }
    }
}
