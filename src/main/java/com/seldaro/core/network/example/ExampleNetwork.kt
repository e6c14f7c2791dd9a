/*
 * Wraps the example REST endpoints in suspend functions that return a Result for server and
 * network failures instead of throwing. Every operation runs the same pipeline: check arguments
 * with require, send the Ktor request, read the body through readCappedResponseBody, map non-2xx
 * statuses with apiErrorForErrorBody, reject a blank body, then decode JSON using the shared
 * AppJson configuration. Exceptions raised along the way are sorted into ApiError variants, except
 * coroutine cancellation, which every operation rethrows. Create, update and delete compute an
 * Idempotency-Key header before sending; retrieve and list send none. The class holds no mutable
 * state; it shares only the injected HttpClient and the logging tag.
 */
package com.seldaro.core.network.example

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Network class for the `/api/v1/examples` endpoints.
 *
 *  - Routes 4xx / 5xx responses through the typed error mapper, so callers
 *    receive an [ApiError] instead of a raw exception.
 *  - Validates inputs at the top of each op (require) — programming bugs
 *    fail fast at the call site.
 *  - Reads response bodies through `readCappedResponseBody`.
 */
class ExampleNetwork(
    private val client: HttpClient = seldaroClient,
) {
    /**
     * Holds the tag used for every log line in this class; it is also passed, together with op, to
     * readCappedResponseBody and apiErrorForResponseException.
     */
    private companion object {
        const val TAG = "ExampleNetwork"
    }

    /**
     * Fetch one example by [id] (`/api/v1/examples/{id}`).
     * Returns Result.failure(ApiError) on any HTTP error, blank body, or parse failure.
     */
    suspend fun retrieve(id: String): Result<Example> {
        // Argument checks sit outside the try, so a blank id throws IllegalArgumentException to
        // the caller instead of becoming Result.failure; the same holds for every require in this
        // class.
        require(id.isNotBlank()) { "id must not be blank" }
        val op = "retrieve"
        // AppJson.json is the app-wide Json instance, so decoding rules come from there rather
        // than from this class.
        val json = AppJson.json
        return try {
            // The path is relative, so host and base settings come from the injected client; the
            // id is inserted into the path as given.
            val response: HttpResponse = client.get("/api/v1/examples/$id")
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda exits retrieve itself with the
            // read failure and skips the status and decode steps. The body is read before the
            // status check so that error responses still have their payload for
            // apiErrorForErrorBody.
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            // Any status outside 200..299 is mapped from its code and body; only the status is
            // logged, not the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, becomes ApiError.Server
            // with code empty_response rather than a decode failure, and it keeps the HTTP code
            // for the caller.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            // Decoding has its own try so that a malformed 2xx body is reported as decode_error
            // with the real status, instead of reaching the outer handlers, which would label it a
            // network error.
            try {
                val decoded = json.decodeFromString<Example>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // This branch must stay first, because the Throwable catch at the end would otherwise
            // absorb cancellation and stop it from propagating.
            throw e
        } catch (e: ResponseException) {
            // Handles exceptions the client raises for error statuses by handing the mapping to
            // the shared helper, along with TAG and op.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // This branch comes before the IOException branch, so a timeout whose type also
            // extends IOException still maps to ApiError.Timeout.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Everything else ends up here as a generic network_error. That includes Errors
            // escaping the inner decode try, which only catches Exception.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Paged list under `/api/v1/examples` with optional search query.
     * `page` must be ≥ 0 and `pageSize` within 1..100 — requires validate here
     * so callers get a clear error rather than a confusing 4xx.
     */
    suspend fun list(
        page: Int = 0,
        pageSize: Int = 25,
        searchQuery: String? = null,
    ): Result<List<Example>> {
        val op = "list"
        require(page >= 0) { "page must be ≥ 0" }
        // Both bounds are inclusive: pageSize 100 passes, while 0 or 101 throws
        // IllegalArgumentException before any request is made.
        require(pageSize in 1..100) { "pageSize must be 1..100" }
        val json = AppJson.json
        return try {
            // page and pageSize are always sent, even at their defaults, so list() sends page=0
            // and pageSize=25.
            val response: HttpResponse = client.get("/api/v1/examples") {
                parameter("page", page)
                parameter("pageSize", pageSize)
                // A null, empty or whitespace-only query leaves out the q parameter entirely, so
                // list(searchQuery = "  ") sends only page and pageSize.
                if (!searchQuery.isNullOrBlank()) {
                    parameter("q", searchQuery)
                }
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            try {
                // The body must be a top-level JSON array; an object wrapper around the items
                // would fail here and become decode_error.
                val decoded = json.decodeFromString<List<Example>>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Create — a mutation, so the request carries an `Idempotency-Key` header
     * built by [IdempotencyKey] from the request payload.
     */
    suspend fun create(request: CreateExampleRequest): Result<Example> {
        // Only label is checked before sending; the rest of the payload goes out as given.
        require(request.label.isNotBlank()) { "label must not be blank" }
        val op = "create"
        // The key is computed before the try, so an exception from IdempotencyKey propagates to
        // the caller rather than becoming a Result. The operation name is passed alongside the
        // payload.
        val idempotencyKey = IdempotencyKey.forRequest("createExample", request)
        val json = AppJson.json
        return try {
            val response: HttpResponse = client.post("/api/v1/examples") {
                // Declares the body as JSON for setBody(request); the response goes through the
                // same capped read and decode steps as retrieve.
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            try {
                val decoded = json.decodeFromString<Example>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Update — a mutation, so the request carries an `Idempotency-Key` header
     * built by [IdempotencyKey] from the id and the request payload.
     */
    suspend fun update(id: String, request: UpdateExampleRequest): Result<Example> {
        require(id.isNotBlank()) { "id must not be blank" }
        val op = "update"
        // The key input is the Pair of id and payload, so the same payload sent to two different
        // ids reaches IdempotencyKey as two distinct inputs.
        val idempotencyKey = IdempotencyKey.forRequest("updateExample", id to request)
        val json = AppJson.json
        return try {
            // Sent as PUT to the id path with the same JSON body handling as create; the response
            // is decoded as the resulting Example.
            val response: HttpResponse = client.put("/api/v1/examples/$id") {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            try {
                val decoded = json.decodeFromString<Example>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Delete — a mutation, so the request carries an `Idempotency-Key` header
     * built by [IdempotencyKey] from the id.
     */
    suspend fun delete(id: String): Result<DeleteAck> {
        require(id.isNotBlank()) { "id must not be blank" }
        val op = "delete"
        // POST-to-subroute delete (`/api/v1/examples/{id}/delete`)
        val idempotencyKey = IdempotencyKey.forRequest("deleteExample", id)
        val json = AppJson.json
        return try {
            // The request carries only the key header; the target id travels in the path before
            // the delete segment.
            val response: HttpResponse = client.post("/api/v1/examples/$id/delete") {
                header("Idempotency-Key", idempotencyKey)
                method = HttpMethod.Post
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A successful delete must still return a body: an empty 2xx, such as a 204, becomes
            // an empty_response failure because a DeleteAck has to be decoded.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            try {
                // Decoding into DeleteAck follows the same decode_error rules as the other
                // operations and reports the successful status alongside the failure.
                val decoded = json.decodeFromString<DeleteAck>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // These handlers repeat those of the other four operations, so a change to error
            // mapping has to be made in all five copies to keep results consistent.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
