package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.CreateBusinessRequest
import com.seldaro.core.feature.business.business.network.OnboardingResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import org.koin.mp.KoinPlatform

class BusinessNetwork(private val client: HttpClient) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /**
         * Requires Koin to be started with a BusinessNetwork binding.
         */
        fun shared(): BusinessNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    // Posts the onboarding request and maps the response or any failure to a Result.
    override suspend fun onboardAsync(request: CreateBusinessRequest): Result<OnboardingResponse> {
        val decoder = getDecoder()
        val tag = "BusinessNetwork"
        val operation = "onboard"
        return try {
            val httpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "ONBOARD_BUSINESS")
            ) {
                contentType(ContentType.Application.Json)
                // A new key is generated on every call, so separate calls never share one.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val status = httpResponse.status.value
            // The body is read before the status check so error responses can be mapped from their
            // content; a read failure returns from the whole method.
            val bodyString = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            // A successful status with a blank body is reported as empty_response rather than as a
            // decode error.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status),
                )
            }
            try {
                val parsed = decoder.decodeFromString<OnboardingResponse>(bodyString)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsed)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = status),
                )
            }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            Result.failure(ApiError.Network(code = "network_error", message = error.message ?: "Network request failed", cause = error))
        }
    }

}
