package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import org.koin.mp.KoinPlatform

/**
 * The client defaults to the Koin instance but can be passed in directly, for example in tests.
 */
internal class SeatingNetwork(
    // MARK: - Dependencies

    private val client: HttpClient = KoinPlatform.getKoin().get(),
) {

    private val json: Json = KoinPlatform.getKoin().get()

    // MARK: - Transport helper

    /**
     * Posts [body] as JSON with an `Idempotency-Key` header and decodes a 2xx body into `E`.
     *
     * A non-2xx status, a blank body, a 2xx body that fails to decode, or a transport error
     * becomes a failed [Result] carrying a typed [ApiError]. Coroutine cancellation is rethrown.
     */
    private suspend inline fun <reified B, reified E : Any> postEnvelope(
        route: String,
        operation: String,
        body: B,
    ): Result<E> {
        // One key is made per call and sent once, so a caller that retries by calling again sends
        // a new key.
        val requestId = IdempotencyKey.fresh()
        // Capture the Json before the try.
        val decoder = json
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(SEATING_BASE, route)
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(body)
            }

            val code = response.status.value
            // The body is read before the status check so that a non-2xx body can be passed to
            // apiErrorForErrorBody. A failed read returns its own failure as is.
            val responseBody = response.readCappedResponseBody(TAG, operation).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }

            // This check runs only on a 2xx response. A whitespace-only body is reported as
            // "empty_response" rather than "decode_error".
            if (responseBody.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = code,
                    ),
                )
            }

            // Parse the body in its own `try` so a malformed `2xx` body becomes a typed `.Server` error.
            try {
                // The serializer for E is looked up in the injected Json's serializersModule, so
                // contextual serializers registered there apply.
                val apiResponse = decoder.decodeFromString(decoder.serializersModule.serializer<E>(), responseBody)

                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(apiResponse)
            } catch (e: CancellationException) {
                // Propagate coroutine cancellation from body parsing so a cancelled request never
                // silently becomes a decode-error failure.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = code,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Propagate coroutine cancellation so it is never misreported as a network error or a timeout.
            throw e
        } catch (e: ResponseException) {
            // A non-2xx thrown by the client becomes a typed error.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is an IOException, so this catch must stay
            // above the IOException one or timeouts become network errors.
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // This catch-all maps anything else, including Errors, to a failed Result, so this
            // method only throws on cancellation.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    // MARK: - Koin

    companion object {
        private const val TAG = "SeatingNetwork"
        /**
         * This base is joined with each route by getRestApiEndPointFor.
         */
        private const val SEATING_BASE = "/api/gathering/seating"

        fun shared(): SeatingNetwork = KoinPlatform.getKoin().get()
    }
}
