/*
 * Sends sale create, retrieve, update and delete requests to the REST backend as JSON POST calls,
 * in two styles. The callback methods hand a decoded response or null to onResult and fold every
 * failure into null. The Async methods return a Result that holds either the decoded response or
 * an ApiError naming the kind of failure. Every call resolves its endpoint from SeldaroConfig
 * using the shared "/api/sale/" path plus the operation name, sends an Idempotency-Key header and
 * decodes with the shared AppJson instance. Coroutine cancellation is rethrown everywhere rather
 * than reported as a failure.
 */
package com.seldaro.commerce.feature.sale.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.sale.network.CreateSaleRequest
import com.seldaro.core.feature.sale.network.CreateSaleResponse
import com.seldaro.core.feature.sale.network.DeleteSaleRequest
import com.seldaro.core.feature.sale.network.DeleteSaleResponse
import com.seldaro.core.feature.sale.network.RetrieveSaleRequest
import com.seldaro.core.feature.sale.network.RetrieveSaleResponse
import com.seldaro.core.feature.sale.network.UpdateSaleRequest
import com.seldaro.core.feature.sale.network.UpdateSaleResponse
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
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException

import kotlin.Result

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.koin.mp.KoinPlatform

/**
 * Its only field is the immutable json reference, so concurrent calls, such as those
 * createAllAsync starts, share no mutable state inside this class.
 */
class SaleNetwork : ISaleNetwork {

    companion object {
        /**
         * Resolves the instance from Koin's global container, so SaleNetwork must be registered in
         * a loaded module before the first call, or Koin's get throws; whether callers get one
         * shared instance depends on how that definition is declared.
         */
        fun shared(): SaleNetwork = KoinPlatform.getKoin().get<SaleNetwork>()
    }

    /**
     * Every decode in this class goes through this configured instance, so lenient or strict
     * parsing rules are decided in AppJson, not here.
     */
    private val json = AppJson.json

    /**
     * The endpoint lookup runs before the try block, so an exception from SeldaroConfig reaches
     * the caller instead of producing onResult(null).
     */
    override suspend fun create(
        request: CreateSaleRequest,
        onResult: (CreateSaleResponse?) -> Unit,
    ) {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "create"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)

        try {
            // The key is built by forRequest from the operation name, the request and its userId,
            // while the other callback methods call IdempotencyKey.fresh() and never look at the
            // request.
            val idempotencyKey = IdempotencyKey.forRequest(
                operation = "createSale",
                payload = request,
                userId = request.userId,
            )
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text with no size limit, unlike the Async methods, which go
            // through readCappedResponseBody.
            val responseBody = response.bodyAsText()
            // The blank check runs before the status check, so, for example, a 500 response with
            // an empty body is logged as a null payload rather than as HTTP 500.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            // Any non-2xx status becomes null, so the callback cannot tell an HTTP error from a
            // blank body or a transport failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding to a nullable type means a body that is the JSON literal null yields
            // onResult(null) without an error, while malformed JSON throws and is handled by the
            // catch below.
            onResult(json.decodeFromString<CreateSaleResponse?>(responseBody))
        } catch (e: Throwable) {
            // Without this rethrow the Throwable catch would swallow cancellation, keep the
            // coroutine running and report null for a cancelled call.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as create: endpoint outside the try, key inside it, blank body or non-2xx or any
     * caught exception reported as null.
     */
    override suspend fun retrieve(
        request: RetrieveSaleRequest,
        onResult: (RetrieveSaleResponse?) -> Unit,
    ) {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "retrieve"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)

        try {
            // Created inside the try, so an exception from fresh() ends in onResult(null) rather
            // than escaping.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<RetrieveSaleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors retrieve with the "update" endpoint and UpdateSaleResponse as the decode target.
     */
    override suspend fun update(
        request: UpdateSaleRequest,
        onResult: (UpdateSaleResponse?) -> Unit,
    ) {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "update"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<UpdateSaleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Mirrors retrieve with the "delete" endpoint and DeleteSaleResponse as the decode target.
     */
    override suspend fun delete(
        request: DeleteSaleRequest,
        onResult: (DeleteSaleResponse?) -> Unit,
    ) {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "delete"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$method: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<DeleteSaleResponse?>(responseBody))
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Maps each outcome to a distinct ApiError: non-2xx to whatever apiErrorForErrorBody builds,
     * blank 2xx to Server empty_response, undecodable 2xx to Server decode_error, timeouts to
     * Timeout, and I/O or anything else to Network.
     */
    suspend fun createAsync(
        request: CreateSaleRequest,
    ): Result<CreateSaleResponse> {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "create"
        // Computed before the try block, so an exception from forRequest propagates out of
        // createAsync instead of becoming Result.failure.
        val idempotencyKey = IdempotencyKey.forRequest(
            operation = "createSale",
            payload = request,
            userId = request.userId,
        )

        try {
            // Unlike create, the endpoint lookup sits inside the try, so its failures fall to the
            // Throwable catch and become ApiError.Network.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once so every later ApiError carries the same HTTP code.
            val status = response.status.value
            // getOrElse is inline, so the return inside the lambda leaves createAsync itself,
            // passing the reader's failure through unchanged.
            val responseBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            // Status is checked before blankness here, the reverse of the callback path, so an
            // error response with an empty body is still classified from its status by
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // Reached only for 2xx; for example a 204 with no body yields ApiError.Server with
            // code empty_response and httpCode 204.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            // The inner try separates decode failures from transport failures, so a 2xx body that
            // fails to parse is reported as a Server error carrying the status rather than as a
            // Network error.
            return try {
                // The non-null type parameter makes a JSON null body fail here instead of counting
                // as success.
                val parsed = json.decodeFromString<CreateSaleResponse>(responseBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Listed first so cancellation is never mapped to an ApiError by the broader catches
            // below.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException subtypes for non-2xx responses when the client
            // validates responses itself; apiErrorForResponseException turns them into an
            // ApiError.
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * Starts one createAsync per request at once inside coroutineScope, with no limit on how many
     * run in parallel, and returns results in input order; an empty list returns an empty list
     * without any call. Because createAsync turns failures into Result values, one failing request
     * does not cancel the others: for three requests where the second gets a 500, the result is
     * success, failure, success. An exception that does escape createAsync, such as one from
     * forRequest, cancels the remaining calls and is rethrown.
     */
    suspend fun createAllAsync(
        requests: List<CreateSaleRequest>,
    ): List<Result<CreateSaleResponse>> = coroutineScope {
        requests
            .map { request -> async { createAsync(request) } }
            .awaitAll()
    }

    /**
     * Same structure and error mapping as createAsync, with RetrieveSaleResponse as the decode
     * target.
     */
    suspend fun retrieveAsync(
        request: RetrieveSaleRequest,
    ): Result<RetrieveSaleResponse> {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "retrieve"
        // Taken before the try block, like createAsync's key, so an exception from fresh() escapes
        // instead of becoming a Result.
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status is checked, so error bodies are also subject to
            // the reader's limit and can fail through it.
            val responseBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                // apiErrorForErrorBody sees only the text readCappedResponseBody returned.
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            return try {
                // Decoding to a non-null type means a literal null body lands in decode_error.
                val parsed = json.decodeFromString<RetrieveSaleResponse>(responseBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * Same structure and error mapping as createAsync, with UpdateSaleResponse as the decode
     * target and a key from fresh().
     */
    suspend fun updateAsync(
        request: UpdateSaleRequest,
    ): Result<UpdateSaleResponse> {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "update"
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            // A failure resolving the "update" endpoint is caught by the Throwable branch and
            // returned as network_error.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val responseBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                // Non-2xx handling never attempts to decode UpdateSaleResponse.
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            return try {
                // Exceptions here are caught by the inner handler and keep the 2xx status in the
                // resulting ApiError.Server.
                val parsed = json.decodeFromString<UpdateSaleResponse>(responseBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * Same structure and error mapping as createAsync, with DeleteSaleResponse as the decode
     * target and a key from fresh().
     */
    suspend fun deleteAsync(
        request: DeleteSaleRequest,
    ): Result<DeleteSaleResponse> {
        val tag = "SaleNetwork"
        val apiPath = "/api/sale/"
        val method = "delete"
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            // Resolved with method "delete", so the endpoint differs from the other operations
            // only by what getRestApiEndPointFor builds from that name.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(apiPath, method)
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val responseBody = response.readCappedResponseBody(tag, method).getOrElse {
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseBody))
            }

            // Even a successful delete must return a non-blank body, otherwise it is reported as
            // empty_response.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            return try {
                // The decoded DeleteSaleResponse is the only success value, so a 2xx response that
                // cannot be decoded is reported as decode_error.
                val parsed = json.decodeFromString<DeleteSaleResponse>(responseBody)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Timeout keeps the original exception as cause, and its message falls back to
            // "Request timed out" when Ktor gives none.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

}
