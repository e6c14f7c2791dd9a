package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.chat.call.network.FetchCallRequest
import com.seldaro.core.feature.chat.call.network.FetchCallResponse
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Ktor implementation of [ICallNetwork].
 *
 * A call is a Result-returning `post`+decode against
 * `SeldaroConfig.getRestApiEndPointFor("/api/chat/call/", <action>)`. Non-2xx maps to a
 * typed [com.seldaro.core.error.ApiError] via `apiErrorForErrorBody`; a 2xx
 * body that fails to decode is [com.seldaro.core.error.ApiError.Server].
 *
 * One call = one try/catch that maps straight to a [Result].
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    override suspend fun retrieveAsync(request: FetchCallRequest): Result<FetchCallResponse> {
        val action = "retrieve"
        // A new key is made on every invocation, so calling retrieveAsync again is a separate
        // request to the server, not a replay of the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val logTag = "CallNetwork"
        try {
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/chat/call/", action)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // The body is read before the status check so that error bodies can be parsed into a
            // typed ApiError. A failed capped read returns its own failure right away.
            val raw = response.readCappedResponseBody(logTag = logTag, actionLabel = action)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            // A blank 2xx body is rejected here so it is reported as empty_response rather than
            // reaching the decoder as decode_error.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$action: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = statusCode),
                )
            }

            // Happy path: 2xx success. Decode with the injected [json] so that a
            // decode failure maps to the typed [ApiError.Server].
            //
            // The try/catch is scoped to this decode only; request/network outcomes
            // reach the caller through the catches below.
            // [kotlin.coroutines.cancellation.CancellationException] is rethrown,
            // never converted into a [Result.failure], so structured concurrency holds.
            try {
                val result = json.decodeFromString(FetchCallResponse.serializer(), raw)
                SeldaroLogger.d(logTag, "$action: success")
                return Result.success(result)
            } catch (e: CancellationException) {
                // Kotlin's CancellationException is this Java class on the JVM, and it is an
                // Exception, so this catch must come before the generic one or cancellation would
                // be reported as decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$action: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpStatus = statusCode),
                )
            }
        } catch (throwable: CancellationException) {
            // Never convert cancellation into a Result.failure.
            throw throwable
        } catch (throwable: ResponseException) {
            // Typed ApiError for the error response
            return Result.failure(throwable.apiErrorForResponseException(logTag, action))
        } catch (throwable: HttpRequestTimeoutException) {
            // Ktor's request timeout exception is an IOException, so this catch must stay above
            // the IOException one to yield ApiError.Timeout.
            SeldaroLogger.e(logTag, "$action timed out: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Timeout(
                    message = throwable.message ?: "Request timed out",
                    cause = throwable,
                ),
            )
        } catch (throwable: IOException) {
            SeldaroLogger.e(logTag, "$action I/O error: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network I/O error",
                    cause = throwable,
                ),
            )
        } catch (throwable: Throwable) {
            // Anything else, including Errors, becomes ApiError.Network with the same
            // network_error code as I/O failures.
            SeldaroLogger.e(logTag, "$action failed: ${throwable.message}", throwable)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = throwable.message ?: "Network request failed",
                    cause = throwable,
                ),
            )
        }
    }

    /**
     * The instance is resolved from Koin on each call, and Koin throws if CallNetwork is not
     * registered.
     */
    companion object {
        /** Returns the shared instance from Koin. */
        fun shared(): CallNetwork = KoinPlatform.getKoin().get<CallNetwork>()
    }
}
