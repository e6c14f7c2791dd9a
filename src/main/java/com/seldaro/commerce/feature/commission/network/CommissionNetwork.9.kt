package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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

class CommissionNetwork : ICommissionNetwork {

    companion object {
        private const val TAG = "CommissionNetwork"

        /**
         * Needs a CommissionNetwork registered in Koin; otherwise resolution fails.
         */
        fun shared(): CommissionNetwork = KoinPlatform.getKoin().get<CommissionNetwork>()
    }

    private val json: Json = AppJson.json

    override suspend fun createPayoutAsync(request: CreatePayoutRequest): Result<CreatePayoutResponse> {
        val operation = "createPayout"
        // A new key is made on every call, so calling this again after a failure is seen by the
        // server as a separate payout request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = getSeldaroClient().post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "CREATE_PAYOUT"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // The body is read before the status check so that error responses can be turned into
            // an ApiError from their content; if reading fails, this returns that failure at once.
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // An empty 2xx body gets its own "empty_response" error instead of falling through to
            // "decode_error".
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpCode
                    )
                )
            }

            val parsed = try {
                json.decodeFromString<CreatePayoutResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$operation: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception extends IOException, so this catch must stay above the
            // IOException one or timeouts would be reported as network errors.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any other throwable, including Errors, is reported as a network failure rather than
            // thrown.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
