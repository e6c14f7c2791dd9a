package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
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

/**
 * Every outcome except cancellation is returned as a Result. Failures are ApiError values.
 */
public class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {

    public companion object {
        /** Resolves the shared instance from Koin. */
        public fun shared(): DigitalProductCommerceNetwork = SeldaroKoin.get()
    }

    public val json: Json = AppJson.json

    /**
     * Posts [request] on the shared client, reads the capped body, requires a 2xx and decodes it.
     * Any non-2xx or transport failure becomes a typed failure.
     */
    override suspend fun retrieveAsync(request: RetrieveDigitalProductRequest): Result<DigitalProductResponse> {
        // A new key is made on each call, so calling again to retry sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val operation = "retrieve"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // The body is read before the status check so that an error body can be passed to
            // apiErrorForErrorBody. A failure while reading is returned as it stands.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            // A 2xx reply with a blank body is reported as empty_response rather than as a
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        errorMessage = "Server returned empty response",
                        httpStatusCode = httpStatus,
                    ),
                )
            }
            // Cancellation is rethrown so structured concurrency is kept.
            val decoded = try {
                json.decodeFromString<DigitalProductResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        errorMessage = "Response could not be decoded: ${e.message}",
                        httpStatusCode = httpStatus,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            // This must stay ahead of the Throwable catch-all, which would otherwise swallow
            // coroutine cancellation.
            throw e
        } catch (e: ResponseException) {
            // Non-2xx responses raised by the client are mapped by the shared typed mapper.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is an IOException, so this catch must come
            // before the IOException catch to keep timeouts typed as Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(errorCode = "network_error", errorMessage = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Any other throwable, including Error subclasses, becomes a network_error failure
            // instead of propagating.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(errorCode = "network_error", errorMessage = e.message ?: "Network request failed", cause = e),
            )
        }
    }

}
