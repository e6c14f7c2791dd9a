package com.seldaro.core.feature.gathering.feature.budget.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Ktor-client HTTP networking layer for the `Gathering_Budget` feature.
 *
 * Marks an expense item paid. The write sends an `Idempotency-Key` header
 * minted once per call. All failures collapse to a typed `ApiError`.
 */
internal class BudgetNetwork private constructor(
    private val client: HttpClient,
    private val json: Json,
) {
    suspend fun markPaidAsync(request: MarkPaidRequest): Result<BudgetItemResponse> {
        val path = "/api/gathering/budget-item"
        val suffix = "/mark-paid"
        // Minted once per call, outside the try, so one key goes with this request; a repeat call
        // to this method gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "BudgetNetwork"
        val operation = "markPaid"
        val result: Result<BudgetItemResponse> = try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(path, suffix)
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read with a size cap; a failed read is returned unchanged.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    when {
                        // Status is checked before blankness, so an error status with an empty
                        // body still goes through apiErrorForErrorBody.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, body))
                        }
                        // A blank 2xx body is reported as empty_response instead of being handed
                        // to the decoder.
                        body.isBlank() -> {
                            SeldaroLogger.e(tag, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", statusCode)
                            )
                        }
                        else -> try {
                            val item = json.decodeFromString<BudgetItemResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(item)
                        } catch (e: CancellationException) {
                            // Same rule inside decoding: cancellation must not become a
                            // decode_error.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    statusCode,
                                )
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than mapped, so the coroutine stops instead of
            // returning an ApiError.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts map to ApiError.Timeout rather than the generic network error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded 2xx item can still carry errorCode and errorMessage, so success results pass
        // through the envelope check and may turn into failures here.
        return failOnErrorEnvelope(result, tag, operation, { it.errorCode }, { it.errorMessage })
    }

    companion object {
        /**
         * Instances come only from Koin, since the constructor is private.
         */
        fun shared(): BudgetNetwork = SeldaroKoin.get()
    }
}
