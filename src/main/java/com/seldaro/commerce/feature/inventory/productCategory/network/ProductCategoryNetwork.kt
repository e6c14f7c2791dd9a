/*
 * Sends product-category retrieve, create, update and delete requests as JSON POSTs to a
 * configured REST endpoint and turns the replies into typed responses. Each operation has two
 * forms. The callback form reports every failure as null. The suspend form returns a Result whose
 * failure holds an ApiError chosen by HTTP status, body content or exception type. Both forms get
 * the URL from SeldaroConfig, attach a newly generated Idempotency-Key header, post through the
 * shared seldaroClient and decode with the json instance held by the class. Coroutine cancellation
 * is rethrown on every path instead of being turned into a failure.
 */
package com.seldaro.commerce.feature.inventory.productCategory.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.CreateProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.DeleteProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.RetrieveProductCategoryResponse
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryRequest
import com.seldaro.core.feature.productCategory.network.UpdateProductCategoryResponse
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

import org.koin.mp.KoinPlatform

class ProductCategoryNetwork : IProductCategoryNetwork {

    /**
     * The one decoder used for every response in the class, so its configuration governs all eight
     * methods.
     */
    val json = AppJson.json

    companion object {
        /**
         * Looks the instance up in Koin's global container, so it works only after a Koin module
         * that provides ProductCategoryNetwork has been started. Whether repeated calls return the
         * same object depends on that binding.
         */
        fun shared(): ProductCategoryNetwork {
            return KoinPlatform.getKoin().get<ProductCategoryNetwork>()
        }
    }

    /**
     * onResult gets the decoded response on a 2xx reply. It gets null on a blank body, a non-2xx
     * status, a decode failure or any exception other than cancellation, so callers cannot tell
     * these cases apart.
     */
    override suspend fun retrieve(
        request: RetrieveProductCategoryRequest,
        onResult: (RetrieveProductCategoryResponse?) -> Unit
    ) {
        // Resolved before the try block, so an exception from the config lookup reaches the caller
        // and onResult is not invoked. All four operations use the same base path; only the
        // operation key passed with it differs.
        val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "RETRIEVE_PRODUCT_CATEGORY")
        try {
            // A new key on each call, so calling retrieve twice with an equal request still sends
            // two different Idempotency-Key values.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            // Every operation, retrieve and delete included, is sent as a POST with the request
            // object serialized as the JSON body.
            val response = client.post(apiUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val bodyText = response.bodyAsText()

            // Checked before the status, so a blank body yields null whether the status was 2xx or
            // not. For example, a 204 reply with no content ends here.
            if (bodyText.isNullOrBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductCategoryNetwork", "retrieve: success")
            // A non-blank error body, such as a 404 carrying a JSON message, is dropped here and
            // reported only as null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a 2xx body that is the JSON literal null pass through
            // as null instead of failing. Malformed JSON throws and is handled by the catch below.
            onResult(json.decodeFromString(RetrieveProductCategoryResponse.serializer().nullable, bodyText))
        } catch (t: Throwable) {
            // Rethrown so that cancelling the coroutine still stops the caller instead of being
            // reported as a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductCategoryNetwork", "retrieve failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Follows the same steps as retrieve, posting a CreateProductCategoryRequest under the create
     * operation key and decoding a CreateProductCategoryResponse.
     */
    override suspend fun create(
        request: CreateProductCategoryRequest,
        onResult: (CreateProductCategoryResponse?) -> Unit
    ) {
        val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "CREATE_PRODUCT_CATEGORY")
        try {
            // Generated inside the try, so a failure to produce the key is logged and reported
            // through onResult as null.
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            val response = client.post(apiUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val bodyText = response.bodyAsText()

            if (bodyText.isNullOrBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductCategoryNetwork", "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body that does not match CreateProductCategoryResponse throws here, and the catch
            // below turns that into null.
            onResult(json.decodeFromString(CreateProductCategoryResponse.serializer().nullable, bodyText))
        } catch (t: Throwable) {
            // Cancellation must keep propagating even though every other throwable in this method
            // becomes a null result.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductCategoryNetwork", "create failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as retrieve and create, with the update operation key and
     * UpdateProductCategoryRequest as the body.
     */
    override suspend fun update(
        request: UpdateProductCategoryRequest,
        onResult: (UpdateProductCategoryResponse?) -> Unit
    ) {
        val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "UPDATE_PRODUCT_CATEGORY")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            val response = client.post(apiUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val bodyText = response.bodyAsText()

            // Both blank and whitespace-only bodies count as empty here, so a reply of a few
            // spaces is treated like no reply.
            if (bodyText.isNullOrBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductCategoryNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // On success onResult is invoked exactly once with the decoded value, or with null if
            // the body was the literal null.
            onResult(json.decodeFromString(UpdateProductCategoryResponse.serializer().nullable, bodyText))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductCategoryNetwork", "update failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * Same sequence as the other callback methods, with the delete operation key and
     * DeleteProductCategoryRequest as the body.
     */
    override suspend fun delete(
        request: DeleteProductCategoryRequest,
        onResult: (DeleteProductCategoryResponse?) -> Unit
    ) {
        val apiUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/category/", "DELETE_PRODUCT_CATEGORY")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient

            val response = client.post(apiUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val bodyText = response.bodyAsText()

            if (bodyText.isNullOrBlank()) {
                SeldaroLogger.e("ProductCategoryNetwork", "delete: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductCategoryNetwork", "delete: success")
            // As in the other callback methods, an error status is logged with its numeric code,
            // and onResult receives null without the body being examined.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductCategoryNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(json.decodeFromString(DeleteProductCategoryResponse.serializer().nullable, bodyText))
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ProductCategoryNetwork", "delete failed: ${t.message}", t)
            onResult(null)
        }
    }

    /**
     * The stages run in a fixed order: post, read the body under a size cap, check the status,
     * check for a blank body, then decode. Each failing stage returns an ApiError naming that
     * stage instead of throwing.
     */
    suspend fun retrieveAsync(
        request: RetrieveProductCategoryRequest
    ): Result<RetrieveProductCategoryResponse> {
        // Created outside the try, unlike in the callback form, so an exception here reaches the
        // caller instead of becoming a Result failure.
        val idempotencyKey   = IdempotencyKey.fresh()
        val tag              = "ProductCategoryNetwork"
        val op               = "retrieve"

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/category/", "RETRIEVE_PRODUCT_CATEGORY")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // The body is read before the status check so that error replies still have their text
            // available for mapping. getOrElse returns from retrieveAsync itself when the capped
            // read fails, passing that failure through unchanged.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            // Non-2xx replies are mapped from status and body by apiErrorForErrorBody. Because
            // status is checked first, a 500 with an empty body takes this branch, not the
            // blank-body branch below.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // Reached only for a 2xx status. For example, a 204 with no content fails with code
            // empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            // Uses the non-nullable serializer, so a 200 whose body is the literal null fails with
            // decode_error and httpCode 200, where the callback form would deliver null.
            val decoded: RetrieveProductCategoryResponse = try {
                json.decodeFromString(RetrieveProductCategoryResponse.serializer(), body)
            } catch (ce: CancellationException) {
                // Cancellation is rethrown before the general Exception clause, which would
                // otherwise record it as a decode error.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)
                )
            }

            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for error statuses when the client validates
            // responses; the extension converts it into an ApiError using tag and op.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Catch clauses are tried top to bottom, so this clause must stay above the broader
            // IOException and Throwable clauses to keep its ApiError.Timeout mapping.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network with code
            // network_error. A fixed message is used when the exception has none.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Any other throwable also becomes network_error, so callers receive a Result instead
            // of an exception for every failure except cancellation.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Same staged flow as retrieveAsync, posting under the create operation key and yielding a
     * CreateProductCategoryResponse on success.
     */
    suspend fun createAsync(
        request: CreateProductCategoryRequest
    ): Result<CreateProductCategoryResponse> {
        val idempotencyKey   = IdempotencyKey.fresh()
        val tag              = "ProductCategoryNetwork"
        // op appears in every log line and is passed to the body reader and the exception mapper,
        // so those messages identify the operation as create.
        val op               = "create"

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/category/", "CREATE_PRODUCT_CATEGORY")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // A failed capped read, for example on an oversized body, ends createAsync here with
            // the reader's own failure.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            // Any decode problem on a 2xx reply becomes ApiError.Server with code decode_error and
            // the reply's status, not a network error.
            val decoded: CreateProductCategoryResponse = try {
                json.decodeFromString(CreateProductCategoryResponse.serializer(), body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)
                )
            }

            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // The mapped error is returned without a log line here; logging for this path is left
            // to the extension.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Same staged flow as retrieveAsync, with the update operation key and
     * UpdateProductCategoryResponse as the success type.
     */
    suspend fun updateAsync(
        request: UpdateProductCategoryRequest
    ): Result<UpdateProductCategoryResponse> {
        val idempotencyKey   = IdempotencyKey.fresh()
        val tag              = "ProductCategoryNetwork"
        val op               = "update"

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/category/", "UPDATE_PRODUCT_CATEGORY")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // The capped read comes before the status check, so both success and error bodies pass
            // through the same size limit.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // Whitespace-only bodies also count as blank, so they produce empty_response rather
            // than a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            val decoded: UpdateProductCategoryResponse = try {
                json.decodeFromString(UpdateProductCategoryResponse.serializer(), body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)
                )
            }

            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // When the timeout exception has no message, the fixed text is used, and the exception
            // is kept as the cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    /**
     * Same staged flow as retrieveAsync, with the delete operation key and
     * DeleteProductCategoryResponse as the success type.
     */
    suspend fun deleteAsync(
        request: DeleteProductCategoryRequest
    ): Result<DeleteProductCategoryResponse> {
        val idempotencyKey   = IdempotencyKey.fresh()
        val tag              = "ProductCategoryNetwork"
        val op               = "delete"

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/category/", "DELETE_PRODUCT_CATEGORY")

            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // The early return inside getOrElse leaves deleteAsync directly, so none of the checks
            // below run on a failed read.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status)
                )
            }

            // A successful delete still needs a non-blank body that decodes as
            // DeleteProductCategoryResponse; an empty 2xx reply fails at the blank check above.
            val decoded: DeleteProductCategoryResponse = try {
                json.decodeFromString(DeleteProductCategoryResponse.serializer(), body)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status)
                )
            }

            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            // Rethrown ahead of the Throwable clause below, which would otherwise capture
            // cancellation as a network_error.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Last resort: anything not matched above is logged with op and reported as
            // ApiError.Network, keeping the original throwable as the cause.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

}
