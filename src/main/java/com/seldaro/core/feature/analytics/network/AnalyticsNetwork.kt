/*
 * Posts an analytics retrieve request as JSON through the injected Ktor client and turns every
 * outcome into a Result of AnalyticsResponse. retrieveAsync reads a capped body, then sorts the
 * outcome by body-read failure, HTTP status, blank body and decode success. It maps thrown
 * exceptions to ApiError kinds and finally passes the result through failOnErrorEnvelope, so a
 * decoded body can still become a failure. The deprecated retrieve only delegates to retrieveAsync
 * and hands the value, or null, to its callback.
 */
package com.seldaro.core.feature.analytics.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Concrete analytics network using the injected [client] (defaults to the shared [seldaroClient]).
 *
 * [retrieveAsync] is the canonical, typed-failure, cancellation-propagating API.
 * The callback [retrieve] is a deprecated thin wrapper; it returns `null` on any failure.
 */
class AnalyticsNetwork(private val client: HttpClient = seldaroClient) : BaseNetwork(), IAnalyticsNetwork {

    // ── Legacy callback API (deprecated) ────────────────────────────────────────────────────

    @Deprecated(
        message = "Collapses every failure to null; use retrieveAsync, which returns a typed ApiError",
    )
    override suspend fun retrieve(
        request: RetrieveAnalyticsRequest,
        onResult: (AnalyticsResponse?) -> Unit,
    ) {
        // A CancellationException from retrieveAsync skips the callback entirely; any other failed
        // Result reaches onResult as null, so callers cannot tell failure kinds apart.
        onResult(retrieveAsync(request).getOrNull())
    }

    // ── Canonical async API with typed failure ──────────────────────────────────────────────

    override suspend fun retrieveAsync(request: RetrieveAnalyticsRequest): Result<AnalyticsResponse> {
        // A fresh Idempotency-Key is sent with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val op = "retrieve"

        val result: Result<AnalyticsResponse> = try {
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/analytics/", "retrieve"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is returned as it is, before the status is checked, so a read
            // error takes precedence over an HTTP error status.
            val bodyResult = readCappedResponseBody(response, TAG, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The status is checked before blankness, so a 500 with an empty body goes to
                // apiErrorForErrorBody and does not become empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<AnalyticsResponse>(body)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // This must come before the Throwable catch, or cancellation would be swallowed into a
            // Network failure.
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client throws for a response status itself; the helper builds
            // the ApiError from the exception.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException, so this catch must stay above
            // the IOException one to yield Timeout rather than Network.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The catch-all also turns Errors and unexpected exceptions into a Network failure, so
            // this method never throws anything except cancellation.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // The first lambda flags a decoded envelope as an error when its own status is at least
        // 400: a status of 404 gives "ERROR", while 200 gives null and passes. The second lambda
        // supplies the message only when it is not blank.
        return result.failOnErrorEnvelope(
            TAG,
            "retrieve",
            { resp -> if (resp.status >= FIRST_ERROR_STATUS) "ERROR" else null },
            { resp -> resp.message.takeIf { it.isNotBlank() } },
        )
    }

    companion object {
        private const val TAG = "AnalyticsNetwork"

        // `status` at or above this value marks an error envelope.
        private const val FIRST_ERROR_STATUS = 400

        /** Process-wide singleton accessor. */
        fun shared(): AnalyticsNetwork = SeldaroKoin.get()
    }
}
