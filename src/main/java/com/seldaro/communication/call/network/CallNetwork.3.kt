package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.call.network.InitiateCallRequest
import com.seldaro.core.feature.chat.call.network.InitiateCallResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * REST endpoint for call lifecycle actions, extending [BaseNetwork].
 * All calls are `suspend` and return `Result<Response>`.
 *
 * The 2xx body is decoded through the shared decoder of [BaseNetwork].
 */
public class CallNetwork : BaseNetwork(), ICallNetwork {

    /** Starts a new call. `POST /api/chat/call/create`. */
    override suspend fun initiateCall(request: InitiateCallRequest): Result<InitiateCallResponse?> =
        initiateCallAsync(request)

    /** Starts a new call. `POST /api/chat/call/create` with an optional body. */
    public suspend fun initiateCallAsync(request: InitiateCallRequest?): Result<InitiateCallResponse> {
        val tag = "CallNetwork"
        val operation = "initiateCall"
        // A new key is made on every call of this method, so calling it again counts as a new
        // request, not a resend of the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", "create")

            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read is returned as it is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body fails, because the success value is non-null and cannot be decoded
            // from nothing.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            // Decode failures of a 2xx body are reported as server errors.
            return try {
                val decoded = json.decodeFromString(InitiateCallResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    public companion object {
        /** Resolves the shared instance from the root Koin scope. */
        public fun shared(): CallNetwork = KoinPlatform.getKoin().get()
    }
}
