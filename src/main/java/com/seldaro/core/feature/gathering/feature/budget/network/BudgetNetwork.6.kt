package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.DeleteByIdRequest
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

/**
 * Budget-item-scoped API client. Endpoints target `/api/gathering/budget-item[...]`.
 * The envelope `failOnErrorEnvelope` guard is applied on each returned [Result], so a 2xx
 * carrying a non-zero envelope `status` is surfaced as a typed failure.
 */
public class BudgetNetwork(
    private val client: HttpClient,
    private val json: Json,
) {

    public companion object {
        /**
         * The process-wide [BudgetNetwork] from the root Koin scope.
         */
        public fun shared(): BudgetNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get<BudgetNetwork>()
    }

    /**
     * Deletes the budget item with [itemId] by POSTing to `/api/gathering/budget-item/delete`.
     * A 2xx carrying a non-zero envelope `status` fails the [Result] via [failOnErrorEnvelope].
     */
    public suspend fun deleteItemAsync(
        itemId: String,
    ): Result<BudgetItemResponse> {
        val tag = "BudgetNetwork"
        val op = "deleteItem"
        val path = "/api/gathering/budget-item"
        val request = DeleteByIdRequest(itemId)
        // The key is created once per call, before the request is built, so each call sends its
        // own key.
        val idempotencyKey = IdempotencyKey.fresh()
        val result: Result<BudgetItemResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "/delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so a non-2xx response can still be mapped
            // from its body; a read failure takes precedence over the HTTP status.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString(BudgetItemResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown so coroutine cancellation propagates instead of becoming a
                        // decode failure.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: " + e.message,
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than be wrapped as a network failure by the
            // catch-all below.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check runs on every outcome; a blank envelope message is passed on as null.
        return failOnErrorEnvelope(
            result,
            "BudgetNetwork",
            "deleteItem",
            { it.status },
            { it.message.ifBlank { null } },
        )
    }
}
