package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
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
import org.koin.mp.KoinPlatform

class BudgetNetwork internal constructor(
    @PublishedApi
    internal val client: HttpClient,
    private val json: Json,
) {

    companion object {
        /**
         * Resolves the shared [BudgetNetwork] from the Koin root scope.
         */
        fun shared(): BudgetNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(BudgetNetwork::class, null, null)
    }

    /**
     * Updates an existing budget item. `POST /api/gathering/budget-item/update`.
     * `Idempotency-Key` is freshly generated per call.
     *
     * Returns the decoded [BudgetItemResponse], or a failure carrying an [ApiError]
     * for HTTP errors, blank or undecodable bodies, timeouts and network errors.
     */
    suspend fun updateItemAsync(
        request: UpdateBudgetItemRequest,
    ): Result<BudgetItemResponse> {
        val tag = "BudgetNetwork"
        val operation = "updateItem"
        // Generated once per call, outside the try, so the single POST carries one key and a
        // caller's retry sends a different one.
        val idempotencyKey = IdempotencyKey.fresh()
        val outcome: Result<BudgetItemResponse> = try {
            // run gives return@run a target, so each early exit becomes the value of outcome
            // instead of leaving the function before the envelope check.
            run {
                val endpoint = SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/gathering/budget-item", "/update")
                val response = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // The body is read before the status check so that error responses can still be
                // mapped from their body; a failed read returns that failure as is.
                val body = readCappedResponseBody(response, tag, operation)
                    .getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A blank 2xx body gets its own empty_response error rather than surfacing as a
                // decode_error.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val decoded = json.decodeFromString<BudgetItemResponse>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status)
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx body may still carry an error envelope; map it to a failure.
        return outcome.failOnErrorEnvelope(
            "BudgetNetwork",
            "updateItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }
}
