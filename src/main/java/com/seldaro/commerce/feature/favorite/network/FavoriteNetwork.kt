/*
 * Sends favorite create, retrieve and delete calls to a REST endpoint as JSON POST requests and
 * returns a FavoriteResponse in one of two styles. The callback methods report every failure as a
 * null passed to onResult. The Async methods instead return a Result whose failure carries an
 * ApiError chosen by the point where the call failed. Every call builds its endpoint from
 * SeldaroConfig at call time, attaches a freshly generated Idempotency-Key header, and rethrows
 * coroutine cancellation rather than reporting it. Callers obtain an instance through the Koin
 * root scope via shared().
 */
package com.seldaro.commerce.feature.favorite.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.favorite.network.CreateFavoriteRequest
import com.seldaro.core.feature.favorite.network.DeleteFavoriteRequest
import com.seldaro.core.feature.favorite.network.FavoriteResponse
import com.seldaro.core.feature.favorite.network.RetrieveFavoritesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * The callback methods override IFavoriteNetwork. The Async methods have no override modifier and
 * are visible only within the module.
 */
internal class FavoriteNetwork : BaseNetwork(), IFavoriteNetwork {

    /**
     * Shared JSON configuration used only by the Async methods to decode bodies; the callback
     * methods decode through decoder instead.
     */
    private val json: Json = AppJson.json

    companion object {
        /**
         * Resolves FavoriteNetwork from Koin's root scope, so a definition must be registered
         * before the first call or the lookup fails. Whether repeated calls return one instance
         * depends on how that definition is declared.
         */
        fun shared(): FavoriteNetwork {
            val koin = KoinPlatform.getKoin()
            val scope = koin.scopeRegistry.rootScope
            return scope.get<FavoriteNetwork>()
        }
    }

    /**
     * Posts the request and reports through onResult. It passes null on a blank body, a non-2xx
     * status or any thrown error, and the decoded value otherwise. Because let is inline, the
     * return statements inside its block exit create itself, so nothing else runs after a null is
     * delivered.
     */
    override suspend fun create(request: CreateFavoriteRequest, onResult: (FavoriteResponse?) -> Unit) {
        // The same "/api/favorite/" path serves all three operations; the second argument selects
        // which one, and every operation is sent as POST.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "CREATE")
        // Set only just before the decoded value is handed over. If onResult itself throws on that
        // path, the catch block logs the error without calling onResult a second time with null.
        var delivered = false
        try {
            // A new key is generated on every invocation, so each call carries its own
            // Idempotency-Key.
            val idempotencyKey = IdempotencyKey.fresh()
            val method = HttpMethod.Post
            seldaroClient.post {
                this.method = method
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val decodedResponse = response.bodyAsText()

                // The body is checked before the status, so an error status with an empty body is
                // logged as a missing payload rather than as an HTTP error.
                if(decodedResponse.isBlank()) {
                    SeldaroLogger.e(
                        tag = "FavoriteNetwork",
                        message = "create: null response or payload"
                    )
                    onResult(null)
                    return
                }
                SeldaroLogger.d(tag = "FavoriteNetwork", message = "create: success")
                // Reached only with a non-blank body. A non-2xx status with content yields null
                // without any attempt to decode the error body.
                if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "FavoriteNetwork",
                    message = "create: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
                // Decoded as a nullable type, so onResult can receive null even on a 2xx. If
                // decoding throws, delivered is still false and the catch block delivers null.
                val favorite = decoder.decodeFromString<FavoriteResponse?>(decodedResponse)
                delivered = true
                onResult(favorite)
            }

        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops normally and onResult is
            // not called for it.
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag = "FavoriteNetwork", message = "create failed: ${e.message}", throwable = e)
            // Covers transport errors, bodyAsText failures and decode failures. For example, a
            // refused connection before any response ends here with delivered still false, so the
            // caller gets one null.
            if (!delivered) onResult(null)
        }
    }

    /**
     * Same flow as create, using the "RETRIEVE" endpoint and a RetrieveFavoritesRequest body;
     * retrieval is a POST with a JSON body, not a query.
     */
    override suspend fun retrieve(request: RetrieveFavoritesRequest, onResult: (FavoriteResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "RETRIEVE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val method = HttpMethod.Post
            seldaroClient.post {
                this.method = method
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val decodedResponse = response.bodyAsText()

                if(decodedResponse.isBlank()) {
                    SeldaroLogger.e(
                        tag = "FavoriteNetwork",
                        message = "retrieve: null response or payload"
                    )
                    onResult(null)
                    return
                }
                SeldaroLogger.d(tag = "FavoriteNetwork", message = "retrieve: success")
                if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "FavoriteNetwork",
                    message = "retrieve: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
                val decoded = decoder.decodeFromString<FavoriteResponse?>(decodedResponse)
                delivered = true
                onResult(decoded)
            }

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag = "FavoriteNetwork", message = "retrieve failed: ${e.message}", throwable = e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Same flow as create, using the "DELETE" endpoint. The deletion is sent as a POST rather than
     * an HTTP DELETE, and its reply is decoded as a FavoriteResponse.
     */
    override suspend fun delete(request: DeleteFavoriteRequest, onResult: (FavoriteResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "DELETE")
        var delivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val method = HttpMethod.Post
            seldaroClient.post {
                this.method = method
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val decodedResponse = response.bodyAsText()

                if(decodedResponse.isBlank()) {
                    SeldaroLogger.e(
                        tag = "FavoriteNetwork",
                        message = "delete: null response or payload"
                    )
                    onResult(null)
                    return
                }
                SeldaroLogger.d(tag = "FavoriteNetwork", message = "delete: success")
                if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    tag = "FavoriteNetwork",
                    message = "delete: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
                val decoded = decoder.decodeFromString<FavoriteResponse?>(decodedResponse)
                delivered = true
                onResult(decoded)
            }

        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag = "FavoriteNetwork", message = "delete failed: ${e.message}", throwable = e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Create — typed `ApiError` failures; successful body is `FavoriteResponse`.
     */
    internal suspend fun createAsync(request: CreateFavoriteRequest): Result<FavoriteResponse> {
        // Generated before the try block, so a failure while creating the key propagates to the
        // caller instead of becoming an ApiError.
        val idempotencyKey = IdempotencyKey.fresh()
        // Passed to the shared helpers so that their log lines and mapped errors name this
        // operation.
        val tag = "FavoriteNetwork"
        val op = "create"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "CREATE")
            val response = httpClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Captured before the body is read so that both the error mapping and the
            // empty_response error carry the numeric code.
            val status = response.status.value
            // readCappedResponseBody yields a Result. On failure, the return inside getOrElse
            // exits createAsync at once with that same failure, so no status or decode checks run
            // on an unread body.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            // Error statuses are mapped from the code and the body that was read; for example, a
            // 404 with an error body becomes whatever apiErrorForErrorBody builds for (404, body).
            // This check comes before the blank check, so an empty 500 is still treated as an HTTP
            // error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only a 2xx with a blank body reaches this point. It is reported as a server fault
            // carrying the real status; for example, a 204 with no content gives
            // ApiError.Server("empty_response", ..., 204).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Decodes into a non-null FavoriteResponse. A body that is the JSON literal null,
                // or that does not match the type's shape, fails here and becomes decode_error
                // rather than success.
                val decoded = json.decodeFromString<FavoriteResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Cancellation is caught ahead of the general Exception handler so that it is not
                // wrapped as a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cancellation is never turned into a failure result
        } catch (e: ResponseException) {
            // Reached only if the client raises ResponseException for a status, which happens when
            // the client validates responses itself. The extension converts it using the same tag
            // and op.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // In Ktor, HttpRequestTimeoutException is a subtype of IOException. This catch must
            // therefore stay above the IOException one, or timeouts would be reported as
            // ApiError.Network.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Lost connections and similar socket failures become ApiError.Network with code
            // network_error. A null message falls back to a fixed text.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any other throwable, including one from the endpoint lookup inside the try, is also
            // reported as network_error. Callers cannot tell it apart from an I/O failure by its
            // code alone.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Retrieve — typed `ApiError` failures; successful body is `FavoriteResponse`.
     */
    internal suspend fun retrieveAsync(request: RetrieveFavoritesRequest): Result<FavoriteResponse> {
        // Mirrors createAsync with the "RETRIEVE" endpoint and op "retrieve", so its log lines and
        // mapped errors name retrieve.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "FavoriteNetwork"
        val op = "retrieve"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "RETRIEVE")
            val response = httpClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<FavoriteResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cancellation is never turned into a failure result
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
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

    /**
     * Delete — typed `ApiError` failures; successful body is `FavoriteResponse`.
     */
    internal suspend fun deleteAsync(request: DeleteFavoriteRequest): Result<FavoriteResponse> {
        // Mirrors createAsync with the "DELETE" endpoint and op "delete". The request is still
        // sent as POST, and a successful reply must decode as a FavoriteResponse.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "FavoriteNetwork"
        val op = "delete"
        return try {
            val httpClient = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/favorite/", "DELETE")
            val response = httpClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<FavoriteResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e // cancellation is never turned into a failure result
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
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
