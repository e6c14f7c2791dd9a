package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PlanResponse
import com.seldaro.core.feature.subscription.network.UpdatePlanRequest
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    /**
     * POSTs [request] to the `/api/subscription-plan/` `UPDATE` endpoint with a
     * fresh `Idempotency-Key`. A 2xx with a decodable body yields the
     * [PlanResponse]; every other outcome is mapped to an [ApiError] failure.
     */
    override suspend fun updatePlanAsync(
        request: UpdatePlanRequest,
    ): Result<PlanResponse> {
        // Created once per call and outside the try, so every outcome of this call carries one
        // key; a second call with the same request gets a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val operation = "updatePlan"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription-plan/", "UPDATE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val httpStatusCode = response.status.value
            // Bounded body read: an oversized body is not buffered unbounded.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpStatusCode)")
                return Result.failure(apiErrorForErrorBody(httpStatusCode, body))
            }

            // A 2xx with an empty or whitespace-only body, such as 204, becomes an empty_response
            // Server error that keeps the status code.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpStatusCode,
                    ),
                )
            }

            // This inner try keeps a decode failure on a 2xx as decode_error, so it does not fall
            // through to the outer catch and get reported as network_error.
            try {
                val decoded = json.decodeFromString(PlanResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpStatusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(errorCode = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(errorCode = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        /**
         * Accessor for callers outside Koin injection.
         *
         * Returns the bean from the Koin root scope, so every caller shares
         * the same instance.
         */
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }
}
