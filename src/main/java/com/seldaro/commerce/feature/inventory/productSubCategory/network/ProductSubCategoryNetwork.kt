/*
 * Sends inventory sub-category retrieve, create, update and delete calls to the REST backend as
 * JSON POST requests and turns the replies into typed responses. Each operation comes in two
 * shapes: a callback form that reports every failure as onResult(null), and a Result-returning
 * form that maps failures onto ApiError kinds. Both shapes get the endpoint from SeldaroConfig
 * using the same path plus a per-operation key. Each attaches a newly generated Idempotency-Key,
 * sends through the shared seldaroClient and decodes with the shared json instance. The class
 * keeps no mutable state, and callers reach the Koin-registered instance through shared().
 */
package com.seldaro.commerce.feature.inventory.productSubCategory.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryRequest
import com.seldaro.core.feature.inventory.network.DeleteSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.CreateProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.RetrieveProductSubCategoryResponse
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryRequest
import com.seldaro.core.feature.productSubCategory.network.UpdateProductSubCategoryResponse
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

/**
 * Implements IProductSubCategoryNetwork with the four callback methods; the Async methods are
 * extra public members reachable only through this concrete type.
 */
class ProductSubCategoryNetwork : IProductSubCategoryNetwork {

    /**
     * Taken from AppJson, so every decode here follows that one shared configuration rather than
     * settings chosen in this class.
     */
    val json: Json = AppJson.json

    /**
     * Hands onResult the decoded response, or null for a blank body, a non-2xx status, an
     * undecodable body or a thrown error, so a caller of this form cannot tell those cases apart.
     */
    override suspend fun retrieve(
        request: RetrieveProductSubCategoryRequest,
        onResult: (RetrieveProductSubCategoryResponse?) -> Unit
    ) {
        // Looked up before the try, so an exception from the configuration lookup reaches the
        // caller instead of becoming onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "RETRIEVE_PRODUCT_SUB_CATEGORY"
        )
        try {
            // A new key is made on every call, so calling retrieve again to retry sends a
            // different key than the first attempt did.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // Checked before the status, so a non-2xx reply with a blank body takes this branch
            // and logs the payload message rather than the HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable serializer lets a body consisting of the JSON literal null reach
            // onResult as null; malformed JSON throws and falls to the catch below, which also
            // yields null.
            onResult(json.decodeFromString(RetrieveProductSubCategoryResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            // Rethrowing keeps coroutine cancellation propagating; handling it like other errors
            // would let the caller carry on after it was cancelled.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductSubCategoryNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, but uses the CREATE_PRODUCT_SUB_CATEGORY key and decodes a
     * CreateProductSubCategoryResponse; every failure still collapses to onResult(null).
     */
    override suspend fun create(
        request: CreateProductSubCategoryRequest,
        onResult: (CreateProductSubCategoryResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "CREATE_PRODUCT_SUB_CATEGORY"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(CreateProductSubCategoryResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductSubCategoryNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, but uses the UPDATE_PRODUCT_SUB_CATEGORY key and decodes an
     * UpdateProductSubCategoryResponse; every failure still collapses to onResult(null).
     */
    override suspend fun update(
        request: UpdateProductSubCategoryRequest,
        onResult: (UpdateProductSubCategoryResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "UPDATE_PRODUCT_SUB_CATEGORY"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(UpdateProductSubCategoryResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductSubCategoryNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, but uses the DELETE_PRODUCT_SUB_CATEGORY key and decodes a
     * DeleteSubCategoryResponse; all four callback methods post to the same path, so the operation
     * key is the only part of the endpoint lookup that differs.
     */
    override suspend fun delete(
        request: DeleteSubCategoryRequest,
        onResult: (DeleteSubCategoryResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/sub_category/",
            "DELETE_PRODUCT_SUB_CATEGORY"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("ProductSubCategoryNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductSubCategoryNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString(DeleteSubCategoryResponse.serializer().nullable, text))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductSubCategoryNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /** Async variants that surface failures as [ApiError]. */

    suspend fun retrieveAsync(request: RetrieveProductSubCategoryRequest): Result<RetrieveProductSubCategoryResponse> {
        // Generated before the try and reused in the header below, so one call sends one key; a
        // retry by calling retrieveAsync again gets a new one.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val op = "retrieve"
        return try {
            // Unlike the callback methods, the lookup sits inside the try, so a configuration
            // failure comes back as a Network failure in the Result instead of being thrown.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "RETRIEVE_PRODUCT_SUB_CATEGORY"
            )
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status
            // readCappedResponseBody yields a Result, and the getOrElse lambda returns from
            // retrieveAsync itself, so a read failure goes to the caller unchanged. The body is
            // read before the status check so that error replies can be handed on as well.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // Example: a 404 carrying an error body becomes whatever apiErrorForErrorBody(404,
            // body) builds, and that body is never decoded as a
            // RetrieveProductSubCategoryResponse.
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, body))
            }
            // Reached only for 2xx statuses: a 200 whose body is empty or whitespace fails as
            // Server empty_response carrying 200, rather than reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
            }
            // Decoding has its own try, so a malformed 2xx body such as a 200 containing "{"
            // reports Server decode_error with that status. Without it, the failure would drop to
            // the outer catch-all and be labelled a Network error. Cancellation is rethrown first
            // because it is also an Exception.
            try {
                val decoded = json.decodeFromString(RetrieveProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as retrieveAsync, in the same order: body read failure, HTTP error body,
     * empty_response, decode_error, Timeout, response exception, then network_error. On success it
     * decodes a CreateProductSubCategoryResponse.
     */
    suspend fun createAsync(request: CreateProductSubCategoryRequest): Result<CreateProductSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val op = "create"
        // The endpoint and the post share one try, so a lookup failure and a transport failure
        // both come back as Result failures rather than being thrown.
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "CREATE_PRODUCT_SUB_CATEGORY"
            )
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
            }
            try {
                // A non-nullable serializer here, unlike create, so a 2xx body of literal null
                // fails as decode_error instead of producing a null result.
                val decoded = json.decodeFromString(CreateProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as retrieveAsync: the status is checked before blankness, and decoding of an
     * UpdateProductSubCategoryResponse is attempted only for a non-blank 2xx body.
     */
    suspend fun updateAsync(request: UpdateProductSubCategoryRequest): Result<UpdateProductSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val op = "update"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "UPDATE_PRODUCT_SUB_CATEGORY"
            )
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status
            // An HTTP failure such as a 409 with a body is turned into an ApiError by
            // apiErrorForErrorBody, never decoded as an update response.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
            }
            try {
                val decoded = json.decodeFromString(UpdateProductSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                // The HTTP status is kept on the decode failure so callers can see the server
                // accepted the request even though its reply was unreadable.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same mapping as retrieveAsync for delete, decoding a DeleteSubCategoryResponse on a
     * non-blank 2xx body; every outcome, including a timeout, is returned as a Result, and only
     * cancellation is thrown.
     */
    suspend fun deleteAsync(request: DeleteSubCategoryRequest): Result<DeleteSubCategoryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductSubCategoryNetwork"
        val op = "delete"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/sub_category/",
                "DELETE_PRODUCT_SUB_CATEGORY"
            )
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status
            // A failed capped read returns immediately, so neither the status check nor the
            // decoding below runs for that call.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                return Result.failure(apiErrorForErrorBody(status.value, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status.value))
            }
            try {
                val decoded = json.decodeFromString(DeleteSubCategoryResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // The exception message is used when present, otherwise the fixed text, and the
            // exception itself is kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Resolves the instance registered in the Koin container for this concrete class, so
         * whether callers share one object depends on how the Koin module declares it.
         */
        fun shared(): ProductSubCategoryNetwork = SeldaroKoin.get<ProductSubCategoryNetwork>()
    }
}
