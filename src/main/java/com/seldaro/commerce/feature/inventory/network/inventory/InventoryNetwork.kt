/*
 * Sends inventory create, retrieve, update and delete requests as JSON POSTs through the shared
 * Ktor client and turns the replies into typed responses. Each operation comes in two forms: a
 * callback form that reports any failure as null, and an Async form that returns a Result. Both
 * forms look up the endpoint through SeldaroConfig on every call, send the request object as the
 * body, and decode with the decoder inherited from BaseNetwork. The class declares no fields of
 * its own, so calls do not depend on each other or on their order.
 */
package com.seldaro.commerce.feature.inventory.network.inventory

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.CreateInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.DeleteInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.RetrieveInventoryResponse
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryRequest
import com.seldaro.core.feature.inventory.inventory.network.UpdateInventoryResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

/**
 * The callback methods implement IInventoryNetwork; the Async methods are not overrides, so
 * callers reach them only through the concrete type.
 */
class InventoryNetwork: BaseNetwork(), IInventoryNetwork {

    // ── Inventory/Retrieve ────────────────────────────────────────────────────

    override suspend fun retrieve(request: RetrieveInventoryRequest, onResult: (RetrieveInventoryResponse?) -> Unit) {
        // Every operation passes the same path and differs only in the key string, and
        // SeldaroConfig decides the URL that results. This lookup runs outside the try, so an
        // exception from it reaches the caller instead of becoming onResult(null).
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/store_inventory/", "RETRIEVE_PRODUCT_INVENTORY")
        // Set just before the successful callback, so the catch below can tell an exception thrown
        // inside onResult apart from a network or decode failure.
        var delivered = false
        try {
            // Every operation, retrieve and delete included, is sent as a JSON POST with the
            // request object as its body.
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Reads the entire body into memory as text; the Async form reads through
            // readCappedResponseBody instead.
            val rawBody = httpResponse.bodyAsText()
            // Blankness is checked before the status. A 404 with an empty body takes this branch,
            // and a 404 with a body takes the status branch below. Both end in onResult(null).
            if (rawBody.isNullOrBlank()) {
                SeldaroLogger.e("InventoryNetwork", "retrieve: null response or payload")
                onResult(null)
            } else {
                // This debug line is written for any non-blank body, before the status has been
                // checked.
                SeldaroLogger.d("InventoryNetwork", "retrieve: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("InventoryNetwork", "retrieve: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    // Decoding to the nullable type means a body holding the JSON literal null
                    // yields a null response, which reaches the callback the same way a failure
                    // does.
                    val decoded = decoder.decodeFromString<RetrieveInventoryResponse?>(rawBody)
                    delivered = true
                    onResult(decoded)
                }
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown, so no callback runs and the caller's scope sees
            // the cancellation.
            throw e
        } catch (e: Throwable) {
            // After a successful decode, an exception raised by onResult itself is rethrown rather
            // than answered with a second onResult(null).
            if (delivered) throw e
            SeldaroLogger.e("InventoryNetwork", "retrieve failed: ${e.message}", e)
            // Any other failure is logged and reported as null, so the callback cannot tell the
            // causes apart. This covers request serialisation errors, transport errors and
            // malformed JSON.
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, with the create key and CreateInventoryResponse, including the lookup
     * outside the try and the delivered rethrow rule.
     */
    override suspend fun create(request: CreateInventoryRequest, onResult: (CreateInventoryResponse?) -> Unit) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/store_inventory/", "CREATE_PRODUCT_INVENTORY")
        var delivered = false
        try {
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val rawBody = httpResponse.bodyAsText()
            if (rawBody.isNullOrBlank()) {
                SeldaroLogger.e("InventoryNetwork", "create: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("InventoryNetwork", "create: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("InventoryNetwork", "create: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    val decoded = decoder.decodeFromString<CreateInventoryResponse?>(rawBody)
                    delivered = true
                    onResult(decoded)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("InventoryNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, with the update key and UpdateInventoryResponse; a blank body or a
     * non-2xx status both yield onResult(null).
     */
    override suspend fun update(request: UpdateInventoryRequest, onResult: (UpdateInventoryResponse?) -> Unit) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/store_inventory/", "UPDATE_PRODUCT_INVENTORY")
        var delivered = false
        try {
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val rawBody = httpResponse.bodyAsText()
            if (rawBody.isNullOrBlank()) {
                SeldaroLogger.e("InventoryNetwork", "update: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("InventoryNetwork", "update: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("InventoryNetwork", "update: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    val decoded = decoder.decodeFromString<UpdateInventoryResponse?>(rawBody)
                    delivered = true
                    onResult(decoded)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("InventoryNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, with the delete key and DeleteInventoryResponse, still sent as a POST
     * with the request as a JSON body.
     */
    override suspend fun delete(request: DeleteInventoryRequest, onResult: (DeleteInventoryResponse?) -> Unit) {
        val path = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/store_inventory/", "DELETE_PRODUCT_INVENTORY")
        var delivered = false
        try {
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val rawBody = httpResponse.bodyAsText()
            if (rawBody.isNullOrBlank()) {
                SeldaroLogger.e("InventoryNetwork", "delete: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d("InventoryNetwork", "delete: success")
                if (!httpResponse.status.isSuccess()) {
                    SeldaroLogger.e("InventoryNetwork", "delete: HTTP ${httpResponse.status.value}")
                    onResult(null)
                } else {
                    val decoded = decoder.decodeFromString<DeleteInventoryResponse?>(rawBody)
                    delivered = true
                    onResult(decoded)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (delivered) throw e
            SeldaroLogger.e("InventoryNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Returns Result.success only for a 2xx status with a non-blank body that decodes. Every other
     * outcome is returned as Result.failure, and cancellation is rethrown. The failures built in
     * this method itself are ApiError values.
     */
    suspend fun retrieveAsync(request: RetrieveInventoryRequest): Result<RetrieveInventoryResponse> {
        val logTag = "InventoryNetwork"
        val operation = "retrieve"
        val json = decoder
        return try {
            // Unlike the callback form, the endpoint lookup sits inside the try. An exception from
            // it therefore becomes a network_error failure through the final catch.
            val path = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/store_inventory/",
                "RETRIEVE_PRODUCT_INVENTORY",
            )
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The status is captured before the body is read, so it can be attached to every error
            // produced below.
            val httpStatus = httpResponse.status.value
            // On a failed read, the inline getOrElse returns that failure from the whole function
            // at once, unchanged. The status and blank checks below are then skipped.
            val rawBody = readCappedResponseBody(httpResponse, logTag, operation)
                .getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a non-2xx reply always goes to
            // apiErrorForErrorBody with whatever body was read. For example, a 500 with an empty
            // body is mapped there, not to empty_response.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, rawBody))
            }
            // Only a 2xx with a blank body reaches this check. For example, a 204 becomes an
            // empty_response Server error with httpCode 204, because the decoded type here is
            // non-null.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus),
                )
            }
            // The inner try reports a failed decode of a successful reply as decode_error with its
            // status, keeping it apart from the transport failures handled by the outer catches.
            try {
                val decodedResponse: RetrieveInventoryResponse =
                    json.decodeFromString<RetrieveInventoryResponse>(rawBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decodedResponse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Catches Exception, not Throwable, so an Error thrown while decoding falls
                // through to the outer Throwable catch and is reported as network_error.
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the catch-all, so a cancelled coroutine is not turned into a
            // Network failure.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException when its response validation rejects a status.
            // apiErrorForResponseException builds the failure, and this branch writes no log line
            // of its own.
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay above the IOException catch. Ktor's HttpRequestTimeoutException is an
            // IOException subtype, so moving this catch below it would report timeouts as Network
            // errors.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Remaining I/O failures, such as a refused connection or a dropped socket, become
            // Network errors with code network_error. A null message falls back to fixed text.
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Everything else also gets code network_error, including a request serialisation
            // failure or an exception from the endpoint lookup. Callers cannot tell these apart
            // from a real I/O error by code alone.
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same steps as retrieveAsync, with the create key and CreateInventoryResponse. A change to
     * the status, blank or decode handling has to be repeated in all four Async methods to keep
     * them consistent.
     */
    suspend fun createAsync(request: CreateInventoryRequest): Result<CreateInventoryResponse> {
        val logTag = "InventoryNetwork"
        val operation = "create"
        val json = decoder
        return try {
            val path = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/store_inventory/",
                "CREATE_PRODUCT_INVENTORY",
            )
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val rawBody = readCappedResponseBody(httpResponse, logTag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus),
                )
            }
            try {
                val decodedResponse: CreateInventoryResponse =
                    json.decodeFromString<CreateInventoryResponse>(rawBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decodedResponse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same steps as retrieveAsync, with the update key and UpdateInventoryResponse. A 2xx blank
     * body is still an empty_response failure, not a success.
     */
    suspend fun updateAsync(request: UpdateInventoryRequest): Result<UpdateInventoryResponse> {
        val logTag = "InventoryNetwork"
        val operation = "update"
        val json = decoder
        return try {
            val path = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/store_inventory/",
                "UPDATE_PRODUCT_INVENTORY",
            )
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val rawBody = readCappedResponseBody(httpResponse, logTag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus),
                )
            }
            try {
                val decodedResponse: UpdateInventoryResponse =
                    json.decodeFromString<UpdateInventoryResponse>(rawBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decodedResponse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same steps as retrieveAsync, with the delete key and DeleteInventoryResponse. The server
     * must return a decodable non-blank body even for a delete, or the call fails.
     */
    suspend fun deleteAsync(request: DeleteInventoryRequest): Result<DeleteInventoryResponse> {
        val logTag = "InventoryNetwork"
        val operation = "delete"
        val json = decoder
        return try {
            val path = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/store_inventory/",
                "DELETE_PRODUCT_INVENTORY",
            )
            val httpResponse = seldaroClient.post {
                url(path)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val httpStatus = httpResponse.status.value
            val rawBody = readCappedResponseBody(httpResponse, logTag, operation)
                .getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, rawBody))
            }
            if (rawBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = httpStatus),
                )
            }
            try {
                val decodedResponse: DeleteInventoryResponse =
                    json.decodeFromString<DeleteInventoryResponse>(rawBody)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decodedResponse)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        /**
         * Fetches the instance from the global Koin container on each call. Koin must be started
         * with a definition for InventoryNetwork registered, otherwise get() throws. Whether
         * callers share one instance depends on how that definition is declared.
         */
        fun shared(): InventoryNetwork = KoinPlatform.getKoin().get()
    }
}
