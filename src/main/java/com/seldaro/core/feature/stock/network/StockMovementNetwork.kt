/*
 * Sends stock-movement create and retrieve requests as JSON POSTs to endpoints looked up in
 * SeldaroConfig, and turns every outcome into a Result whose failure is an ApiError. Create
 * traffic always goes through postCreate, which adds a new Idempotency-Key on each call.
 * createAsync unwraps the decoded envelope using its status, its non-blank message and its
 * payload, while the deprecated create only rejects error envelopes and passes the whole response,
 * or null, to its callback. retrieveAsync repeats the same send, read, check and decode steps
 * inline, and the deprecated retrieve turns any failure into an empty list.
 */
package com.seldaro.core.feature.stock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.stock.model.StockMovement
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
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
import org.koin.mp.KoinPlatform

/**
 * Stock-movement endpoint client.
 *
 * The `*Async` methods return a typed [Result]; the callback methods remain for source
 * compatibility.
 */
class StockMovementNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), IStockMovementNetwork {

    // region Typed API

    /**
     * `POST CREATE` with a freshly generated `Idempotency-Key`.
     */
    override suspend fun createAsync(request: CreateStockMovementRequest): Result<StockMovement> =
        postCreate(request).unwrapEnvelope(
            TAG, "create",
            { it.status }, { it.message.takeIf { s -> s.isNotBlank() } }, { it.payload }
        )

    /** `POST RETRIEVE`. */
    override suspend fun retrieveAsync(request: RetrieveStockMovementRequest): Result<List<StockMovement>> {
        // The decoder, tag and operation name are read into locals once, so every log line and
        // error built below uses the same values.
        val json = decoder
        val tag = TAG
        val op = "retrieve"
        // The try covers endpoint lookup, sending, body reading and decoding. The catch clauses
        // are tried in order, so the specific exception types are mapped before the final
        // Throwable branch.
        val result: Result<RetrieveStockMovementResponse> = try {
            // The endpoint comes from the base path plus the "RETRIEVE" operation name. Any
            // exception thrown during lookup lands in the catch chain below.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/stock/", "RETRIEVE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status code is read before the body so it can be attached to the empty_response
            // and decode_error failures.
            val statusCode = response.status.value
            // readCappedResponseBody itself returns a Result. A failure from it is passed on
            // unchanged, with no extra log line here.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The HTTP status is checked before the body is checked for blankness. For
                // example, a 404 with an empty body becomes apiErrorForErrorBody(404, "") rather
                // than empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        val decoded = json.decodeFromString(RetrieveStockMovementResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // A 2xx body that does not match the response schema is reported as a
                        // Server decode_error carrying the real status, for example 200.
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before any other clause, so the broad Throwable catch below
            // can never absorb it.
            throw e
        } catch (e: ResponseException) {
            // This branch logs nothing itself. The tag and operation name are passed to the shared
            // mapper instead.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // When the timeout exception has no message, a fixed text is used.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Everything not matched above, including JVM Errors, is reported as ApiError.Network.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The retrieve response carries no status; only the payload is unwrapped.
        return result.unwrapEnvelope(TAG, "retrieve", { null }) { it.payload }
    }

    // endregion

    // region Callback surface

    @Deprecated(
        "Callback idiom: use createAsync, whose failure is a typed ApiError instead of null.",
        ReplaceWith("createAsync(request)")
    )
    /**
     * The callback receives the decoded response only when both the HTTP checks and the envelope
     * checks pass. Otherwise it receives null, so the error detail is dropped.
     */
    override suspend fun create(
        request: CreateStockMovementRequest,
        onResult: (StockMovementResponse?) -> Unit
    ) {
        // failOnErrorEnvelope keeps the whole StockMovementResponse instead of extracting its
        // payload, because the callback type expects the full response.
        onResult(
            postCreate(request)
                .failOnErrorEnvelope(
                    TAG, "create",
                    { it.status }, { it.message.takeIf { s -> s.isNotBlank() } }
                ).getOrNull()
        )
    }

    @Deprecated(
        "Callback idiom: use retrieveAsync; this one reports a failed load as an empty ledger.",
        ReplaceWith("retrieveAsync(request)")
    )
    /**
     * A failed load and a genuinely empty ledger both reach the callback as an empty list, so the
     * caller cannot tell them apart.
     */
    override suspend fun retrieve(
        request: RetrieveStockMovementRequest,
        onResult: (List<StockMovement>) -> Unit
    ) { onResult(retrieveAsync(request).getOrElse { emptyList() }) }

    // endregion

    // region Internal

    /** Shared POST CREATE with a minted `Idempotency-Key`. */
    private suspend fun postCreate(request: CreateStockMovementRequest): Result<StockMovementResponse> {
        // The key is generated before the try, so every call gets a fresh one. A caller that
        // repeats create after a failure therefore sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = TAG
        val op = "create"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/stock/", "CREATE")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                // Only the create request carries this header. The retrieve request goes out
                // without it.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        // The full envelope type is decoded here, and unwrapping is left to the
                        // two callers. This lets the callback surface still see status and
                        // message.
                        val decoded = json.decodeFromString(StockMovementResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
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

    // endregion

    companion object {
        /**
         * This single tag is used for every log line and for envelope unwrapping in both
         * operations.
         */
        private const val TAG = "StockMovementNetwork"

        /** Resolves the shared instance from Koin. */
        fun shared(): StockMovementNetwork = KoinPlatform.getKoin().get()
    }
}
