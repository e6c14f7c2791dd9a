package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class BudgetNetwork internal constructor(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        private const val TAG = "BudgetNetwork"

        /**
         * The DI singleton.
         */
        fun shared(): BudgetNetwork = SeldaroKoin.get<BudgetNetwork>()
    }

    /** Fetch the budget summary for [gatheringId]. */
    suspend fun getSummaryAsync(gatheringId: String): Result<BudgetResponse> {
        val op = "getSummary"
        val body = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
        // One key is made per call, before the request block, so everything sent for this call
        // carries the same Idempotency-Key value.
        val idempotencyKey = IdempotencyKey.fresh()
        return failOnErrorEnvelope(
            result = run<Result<BudgetResponse>> {
                try {
                    val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/gathering/budget",
                        "/summary"
                    )
                    val response = client.post {
                        method = HttpMethod.Post
                        url(endpoint)
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", idempotencyKey)
                        setBody(body)
                    }
                    val status = response.status.value
                    // The body is read before the status check so that non-2xx responses can still
                    // be mapped from their error body. A failed read ends the attempt with that
                    // failure as is.
                    val raw = readCappedResponseBody(response, TAG, op).getOrElse {
                        // return@run leaves only the run block, so this failure still passes
                        // through failOnErrorEnvelope.
                        return@run Result.failure(it)
                    }

                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                        return@run Result.failure(apiErrorForErrorBody(status, raw))
                    }

                    // A 2xx whose body is empty or only whitespace becomes empty_response instead
                    // of reaching the decoder.
                    if (raw.isBlank()) {
                        SeldaroLogger.e(TAG, "$op: blank response body")
                        return@run Result.failure(
                            ApiError.Server(statusCode = status, code = "empty_response", message = "Server returned empty response")
                        )
                    }

                    // Decoding has its own try so that a malformed 2xx body is reported as
                    // decode_error with the real status, not as network_error from the outer
                    // catch.
                    try {
                        val decoded = json.decodeFromString<BudgetResponse>(raw)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (cancel: CancellationException) {
                        throw cancel
                    } catch (decodeErr: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                        Result.failure(
                            ApiError.Server(statusCode = status, code = "decode_error", message = "Response could not be decoded: ${decodeErr.message}")
                        )
                    }
                } catch (cancel: CancellationException) {
                    throw cancel
                } catch (e: ResponseException) {
                    Result.failure(apiErrorForResponseException(e, TAG, op))
                } catch (e: HttpRequestTimeoutException) {
                    SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
                    Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
                } catch (e: IOException) {
                    SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
                    Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
                } catch (t: Throwable) {
                    SeldaroLogger.e(TAG, "$op failed: ${t.message}", t)
                    Result.failure(ApiError.Network(code = "network_error", message = t.message ?: "Network request failed", cause = t))
                }
            },
            tag = TAG,
            operation = op,
            statusCode = { it.status },
            userMessage = { it.message.ifBlank { null } },
        )
    }

}
