package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.PauseSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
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

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    companion object {
        /**
         * Needs Koin to be started with this class registered.
         */
        fun shared(): CommerceSubscriptionNetwork =
            KoinPlatform.getKoin().get<CommerceSubscriptionNetwork>()
    }

    private val json: Json = AppJson.json

    /**
     * Returns every error as a Result and never throws, except for cancellation.
     */
    private suspend inline fun <reified T : Any, reified R> authedPostAsync(
        path: String,
        tag: String,
        op: String,
        body: T,
    ): Result<R> {
        // One key is made per call and sent with the request, so the server can spot a repeated
        // delivery of this same request.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        return try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(path, "PAUSE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(body)
            }
            val code = response.status.value
            // The body is read before the status check so that error responses can be turned into
            // an ApiError. A failed read is returned as it is.
            val bodyResult = response.readCappedResponseBody(tag, op)
            if (bodyResult.isFailure) return Result.failure(bodyResult.exceptionOrNull()!!)
            val text = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            // A blank 2xx body is reported as a server error with the HTTP code, not passed on to
            // decoding.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", code))
            }

            try {
                val decoded = json.decodeFromString<R>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // ── Subscription ────────────────────────────────────────────────────────
    override suspend fun pauseSubscriptionAsync(request: PauseSubscriptionRequest): Result<SubscriptionResponse> =
        authedPostAsync("/api/subscription/", "CommerceSubscriptionNetwork", "pauseSubscription", request)

}
