package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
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
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class BudgetNetwork internal constructor(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        private const val LOG_TAG: String = "BudgetNetwork"

        fun shared(): BudgetNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Budget items for [gatheringId].
     */
    suspend fun getItemsByGatheringAsync(gatheringId: String): Result<BudgetItemListResponse> {
        val label = "getItemsByGathering"
        // The run block lets a failed body read leave early with return@run, while
        // failOnErrorEnvelope below still checks every outcome, successes included.
        return run {
            try {
                val request = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
                // Each call makes a new key, so calling this method again is never recognised as a
                // repeat of an earlier request.
                val idempotencyKey = IdempotencyKey.fresh()
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/gathering/budget-item",
                    "/gathering",
                )
                val response = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val statusCode = response.status.value
                // The body is read before the status is checked so that error responses can be
                // parsed by apiErrorForErrorBody; a read failure returns at once.
                val rawBody = response.readCappedResponseBody(
                    component = LOG_TAG,
                    operation = label,
                ).getOrElse { return@run Result.failure(it) }
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(LOG_TAG, "$label: HTTP error ($statusCode)")
                        Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                    }
                    // A 2xx with an empty or whitespace-only body gets its own empty_response
                    // error instead of a decode_error.
                    rawBody.isBlank() -> {
                        SeldaroLogger.e(LOG_TAG, "$label: blank response body")
                        Result.failure(
                            ApiError.Server(
                                code = "empty_response",
                                message = "Server returned empty response",
                                status = statusCode,
                            )
                        )
                    }
                    else -> try {
                        val decoded = json.decodeFromString(BudgetItemListResponse.serializer(), rawBody)
                        SeldaroLogger.d(LOG_TAG, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown here too, so the decode catch-all never hides
                        // it.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOG_TAG, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                status = statusCode,
                            )
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation must be rethrown before the catch-all Throwable below, or a
                // cancelled coroutine would come back as an ordinary Network failure.
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, LOG_TAG, label))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(LOG_TAG, "$label timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        cause = e,
                        message = e.message ?: "Request timed out",
                    )
                )
            } catch (e: IOException) {
                SeldaroLogger.e(LOG_TAG, "$label I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e,
                    )
                )
            } catch (e: Throwable) {
                // Anything not matched above, Errors included, becomes a network_error failure
                // rather than escaping the call.
                SeldaroLogger.e(LOG_TAG, "$label failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e,
                    )
                )
            }
        }.failOnErrorEnvelope(
            component = LOG_TAG,
            operation = label,
            status = { it.status },
            detail = { it.message.takeIf(String::isNotBlank) },
        )
    }
}
