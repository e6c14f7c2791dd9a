package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.RetrieveSubscriptionsRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException

// Sends the subscription retrieval request and maps each outcome to a Result.
internal class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json = AppJson.json

    companion object {
        fun shared(): CommerceSubscriptionNetwork {
            return SeldaroKoin.get<CommerceSubscriptionNetwork>()
        }
    }

    override suspend fun retrieveSubscriptionsAsync(request: RetrieveSubscriptionsRequest): Result<SubscriptionResponse> {
        val tag = "CommerceSubscriptionNetwork"
        val op = "retrieveSubscriptions"
        // The key is created once per call, outside the try, so every path of this request carries
        // the same key.
        val identifier = IdempotencyKey.fresh()
        return try {
            val client = getSeldaroClient()
            val end = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RETRIEVE")
            val response = client.post(end) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", identifier)
                this.setBody(request)
            }
            val code = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // payload. If the read fails, the function returns that failure straight away.
            val text = response.readCappedResponseBody(tag, op).getOrElse { return@retrieveSubscriptionsAsync Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            // A blank 2xx body gets its own error code, keeping the status, instead of falling
            // through to a decode error.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }
            try {
                val decoded = json.decodeFromString<SubscriptionResponse>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            val err = e.apiErrorForResponseException(tag, op)
            Result.failure(err)
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

}
