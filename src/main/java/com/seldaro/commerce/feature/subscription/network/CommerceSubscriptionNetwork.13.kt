package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.ResumeSubscriptionRequest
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Subscription network client: sends requests such as resuming a subscription
 * and turns the outcome into a Result.
 */
public class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    public companion object {
        public fun shared(): CommerceSubscriptionNetwork = SeldaroKoin.get()
    }

    private val json: Json = AppJson.json

    override suspend fun resumeSubscriptionAsync(request: ResumeSubscriptionRequest): Result<SubscriptionResponse> {
        val tag = "CommerceSubscriptionNetwork"
        val method = "resumeSubscription"
        // A new key is made on each call, so every retry inside this post shares it, but calling
        // this method again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Stays 0 until a response arrives; error results built after that carry the real HTTP
        // status.
        var status = 0
        // Catch order matters: cancellation is rethrown so coroutines still cancel, and the
        // timeout is caught before IOException, which Ktor's timeout exception extends.
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/subscription/", "RESUME")
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
                header("Idempotency-Key", idempotencyKey)
            }
            status = response.status.value
            // The body is read before the status check so error bodies reach apiErrorForErrorBody;
            // a failed read returns its own failure unchanged.
            val raw = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$method: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            // A blank 2xx body is reported as empty_response rather than reaching the decoder.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$method: blank response body"); return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status)) }
            // CancellationException must precede Exception, its supertype, or cancellation would
            // become a decode_error.
            return try { Result.success(json.decodeFromString<SubscriptionResponse>(raw)).also { SeldaroLogger.d(tag, "$method: success") } }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) { SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = status)) }
        } catch (e: CancellationException) { throw e }
        catch (e: ResponseException) { return Result.failure(apiErrorForResponseException(e, tag, method)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$method timed out: ${e.message}", e); Result.failure(ApiError.Timeout(underlying = e, message = e.message ?: "Request timed out")) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e); Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$method failed: ${e.message}", e); Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)) }
    }
}
