package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.experiment.network.RecordImpressionRequest
import com.seldaro.core.feature.experiment.network.RecordImpressionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

public class ExperimentNetwork : IExperimentNetwork {

    public val json: Json = AppJson.json

    public companion object {
        /** The live DI-bound instance. */
        public fun shared(): ExperimentNetwork = SeldaroKoin.get()
    }

    override suspend fun recordImpressionAsync(
        request: RecordImpressionRequest,
    ): Result<RecordImpressionResponse> {
        // Fresh key, sent on the request as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val op = "recordImpression"
        try {
            val httpClient = seldaroClient
            val restApiEndPointUrl: String = SeldaroConfig.shared().getRestApiEndPointFor(

                    version = "/api/experiment/",
                    serviceName = "RECORD_IMPRESSION",

            )

            val httpStatement = httpClient.preparePost(restApiEndPointUrl) {
                contentType(ContentType.Application.Json); header(
                "Idempotency-Key",
                idempotencyKey
            ); setBody(request)
            }

            val response = httpStatement.execute()
            val responseStatus = response.status.value
            // The body is read before the status check so that non-2xx responses can pass their
            // error body to apiErrorForErrorBody. A failed or over-limit read returns that failure
            // directly.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($responseStatus)")
                return Result.failure(apiErrorForErrorBody(responseStatus, body))
            }

            // A 2xx response with an empty or whitespace body, such as 204, fails as
            // empty_response carrying the real status code.
            return if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body"); Result.failure(
                ApiError.Server(
                    code = "empty_response", message = "Server returned empty response",
                    statusCode = responseStatus
                )
            )
            } else {
                // Decode failure is reported as a server error (decode_error),
                // not as a network error.
                try {
                    Result.success(json.decodeFromString<RecordImpressionResponse>(body))
                        .also { SeldaroLogger.d(tag, "$op: success") }
                } catch (e: CancellationException) {
                    // Cancellation must propagate so the calling coroutine actually stops. This
                    // catch has to stay ahead of catch (Exception), because CancellationException
                    // is itself an Exception and would otherwise be turned into a decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            responseStatus,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason. It must stay first, since the Throwable catch below
            // would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Catch-all so that every outcome except cancellation comes back as a Result rather
            // than a thrown exception.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

}
