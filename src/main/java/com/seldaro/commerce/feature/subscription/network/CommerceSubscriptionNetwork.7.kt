package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.RetrievePlansRequest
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    public companion object {
        /**
         * Resolved from the global Koin container; fails if Koin is not started or no definition
         * is registered.
         */
        public fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()

        private const val TAG = "CommerceSubscriptionNetwork"
    }

    private val json: Json = AppJson.json

    /**
     * Retrieves the subscription plans over REST; every failure is returned as a failed [Result]
     * carrying an [ApiError], except cancellation, which is rethrown.
     */
    public override suspend fun retrievePlansAsync(request: RetrievePlansRequest): Result<PlanResponse> {
        // One key is generated per call, so a caller that retries retrievePlansAsync sends a new
        // Idempotency-Key each time.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "retrievePlans"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "RETRIEVE"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so non-2xx bodies can feed
            // apiErrorForErrorBody; a failed capped read is returned as is.
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error (${statusCode})")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with a blank body becomes empty_response rather than a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode,
                    )
                )
            }
            try {
                val plans = json.decodeFromString<PlanResponse>(body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(plans)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decodeErr.message}",
                        statusCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation escapes the Throwable catch below and is never wrapped in a
            // failed Result.
            throw e
        } catch (e: ResponseException) {
            // Non-2xx responses returned without throwing are handled by the status check above;
            // this covers ones raised as exceptions.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor this timeout is an IOException, so it must be caught before the IOException
            // branch to map to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Anything else, including Errors, is reported as network_error.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

}
