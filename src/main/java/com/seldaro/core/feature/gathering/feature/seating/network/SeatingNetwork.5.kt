package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.RetrieveByIdRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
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

/**
 * HTTP client for the `/api/gathering/seating` service. Every call returns
 * `Result<SeatingResponse>`; failures are mapped into typed [ApiError]s via
 * [apiErrorForErrorBody] / [apiErrorForResponseException]. The POST paths send a fresh
 * `Idempotency-Key` per call.
 */
public class SeatingNetwork internal constructor(
    private val client: HttpClient,
    @PublishedApi internal val json: Json,
) {
    public companion object {
        /**
         * Resolves from Koin on every call; no instance is cached here.
         */
        public fun shared(): SeatingNetwork =
            SeldaroKoin.get<SeatingNetwork>()
    }

    /**
     * Fetches a single seating by ID.
     *
     * **Returns:** Result wrapping [SeatingResponse] on HTTP 2xx, or a typed [ApiError] on
     * failure (timeout, network, decode, error envelope).
     */
    public suspend fun retrieveAsync(seatingId: String): Result<SeatingResponse> {
        val request = RetrieveByIdRequest(seatingId)
        val idempotencyKey = IdempotencyKey.fresh()
        // Every outcome, failures included, goes through the error-envelope check below.
        val result: Result<SeatingResponse> = try {
            // The labelled block lets each early failure return from the block, not the function,
            // so it still reaches the envelope check at the end.
            run attempt@{
                val response = client.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/gathering/seating",
                        "/retrieve"
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                // The body is read before the status check so that non-2xx responses can be mapped
                // from their error body; a failed read is returned as is.
                val bodyText = response.readCappedResponseBody("SeatingNetwork", "retrieve").getOrElse { return@attempt Result.failure(it) }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: HTTP error (${response.status.value})")
                    return@attempt Result.failure(
                        apiErrorForErrorBody(response.status.value, bodyText)
                    )
                }

                // A blank 2xx body is reported as `empty_response` rather than handed to the
                // decoder.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: blank response body")
                    return@attempt Result.failure(
                        ApiError.Server(
                            sub = "empty_response",
                            message = "Server returned empty response",
                            statusCode = response.status.value,
                        )
                    )
                }

                val decoded = try {
                    json.decodeFromString<SeatingResponse>(bodyText).also {
                        SeldaroLogger.d("SeatingNetwork", "retrieve: success")
                    }
                } catch (cancellation: CancellationException) {
                    // Rethrown so coroutine cancellation propagates instead of being reported as a
                    // decode error.
                    throw cancellation
                } catch (decodeError: Exception) {
                    SeldaroLogger.e("SeatingNetwork", "retrieve: 2xx body failed to decode: ${decodeError.message}", decodeError)
                    return@attempt Result.failure(
                        ApiError.Server(
                            sub = "decode_error",
                            message = "Response could not be decoded: ${decodeError.message}",
                            statusCode = response.status.value,
                        )
                    )
                }

                Result.success(decoded)
            }
        } catch (cancellation: CancellationException) {
            // Must stay ahead of the broader catches below, which would otherwise turn
            // cancellation into an ApiError.
            throw cancellation
        } catch (exception: ResponseException) {
            Result.failure(apiErrorForResponseException(exception, "SeatingNetwork", "retrieve"))
        } catch (exception: HttpRequestTimeoutException) {
            // Kept ahead of the IOException branch so a timeout is reported as ApiError.Timeout
            // rather than a generic network error.
            SeldaroLogger.e("SeatingNetwork", "retrieve timed out: ${exception.message}", exception)
            Result.failure(
                ApiError.Timeout(message = exception.message ?: "Request timed out", cause = exception)
            )
        } catch (exception: IOException) {
            SeldaroLogger.e("SeatingNetwork", "retrieve I/O error: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(sub = "network_error", message = exception.message ?: "Network I/O error", cause = exception)
            )
        } catch (exception: Throwable) {
            // Any other failure, including serialization of the request, is mapped to a network
            // error.
            SeldaroLogger.e("SeatingNetwork", "retrieve failed: ${exception.message}", exception)
            Result.failure(
                ApiError.Network(sub = "network_error", message = exception.message ?: "Network request failed", cause = exception)
            )
        }

        // A blank server message is passed as null, so only a non-blank text is used as the
        // envelope's message.
        return failOnErrorEnvelope(result, "SeatingNetwork", "retrieve", { it.status }, { it.message.takeUnless { m -> m.isBlank() } })
    }

}
