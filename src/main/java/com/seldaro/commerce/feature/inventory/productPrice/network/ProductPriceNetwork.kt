/*
 * Sends create, update, retrieve and delete requests for product prices as JSON POSTs to one REST
 * path, with the operation chosen by the second argument to the endpoint lookup. There are two
 * families of methods. The interface callback methods report null or false on failure, and the
 * Async methods return a Result that mostly carries ApiError categories. Create and update in both
 * families use isProductPriceSuccessBody to reject 2xx bodies that report failure; the Async pair
 * does this through decodeGuardedPrice. Calls share no state except the json instance; each call
 * builds its own URL and idempotency key.
 */
package com.seldaro.commerce.feature.inventory.productPrice.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.product.model.ProductPrice
import com.seldaro.core.feature.product.network.CreateProductPriceRequest
import com.seldaro.core.feature.product.network.DeleteProductPriceRequest
import com.seldaro.core.feature.product.network.RetrieveProductPriceRequest
import com.seldaro.core.feature.product.network.UpdateProductPriceRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonPrimitive
import org.koin.mp.KoinPlatform

/**
 * Network implementation for managing product prices.
 *
 * The callback methods report `null` / `false` on failure; the `*Async` methods return a `Result`
 * carrying a structured [ApiError] on failure.
 */
class ProductPriceNetwork:IProductPriceNetwork {

    companion object {
        /** Resolves the shared instance from Koin. */
        fun shared(): ProductPriceNetwork {
            // Bare reference to the SeldaroKoin object, which makes Kotlin run its initializer
            // before the Koin lookup on the next line.
            SeldaroKoin
            return KoinPlatform.getKoin().get<ProductPriceNetwork>()
        }

        /** A body counts as success when `status` is absent or `"SUCCESS"` and `_id` is non-blank. */
        internal fun isProductPriceSuccessBody(obj: JsonObject): Boolean {
            // jsonPrimitive throws if the field is an object or array, and callers catch that as a
            // failure. A JSON null status gives contentOrNull null, so it counts as absent.
            // Examples: {"_id":"a1"} and {"status":"SUCCESS","_id":"a1"} pass;
            // {"status":"FAILED","_id":"a1"}, {"status":"SUCCESS"} and {"_id":"  "} fail.
            val status = obj["status"]?.jsonPrimitive?.contentOrNull
            if (status != null && status != "SUCCESS") return false
            val id = obj["_id"]?.jsonPrimitive?.contentOrNull
            return !id.isNullOrBlank()
        }
    }

    /**
     * Every decode in this class, in both the callback and Async methods, goes through this
     * instance.
     */
    val json: Json = AppJson.json

    /**
     * Creates a new product price.
     *
     * @param request The data representing the new product price.
     * @param onResult Invoked with the created [ProductPrice] or null if the request failed.
     */
    override suspend fun create(request: CreateProductPriceRequest?, onResult: (ProductPrice?) -> Unit) {
        val tag = "ProductPriceNetwork"
        val op = "create"
        // The URL is resolved outside the try, so an exception from the config lookup escapes
        // create instead of reaching onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "CREATE_PRODUCT_PRICE")
        try {
            // A key is generated inside each call, so this code does not reuse a key across
            // invocations.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Reads the whole body as text, without the size cap that the Async variants apply
            // through readCappedResponseBody.
            val responseBody = response.bodyAsText()
            // The blank check runs before the status check, so a non-2xx response with an empty
            // body logs the payload message instead of the HTTP code; both paths report null.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: null response or payload")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Parsing into a JsonObject first means a body that is an array or not JSON at all
            // throws here and ends in the catch below as null.
            val jsonObj = json.decodeFromString<JsonObject>(responseBody)
            if (!isProductPriceSuccessBody(jsonObj)) {
                val st = jsonObj["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e(tag, "$op: server reported failure (status=$st)")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$op: success")
            // The body is decoded a second time, from the string into ProductPrice, once the
            // success guard has accepted it.
            onResult(json.decodeFromString<ProductPrice?>(responseBody))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Every other failure lands here, including decode errors and jsonPrimitive type
            // errors. Each one is logged with its cause and reported as null.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Updates an existing product price.
     *
     * @param request The updated product price details.
     * @param onResult Invoked with the updated [ProductPrice] or null if the request failed.
     */
    override suspend fun update(request: UpdateProductPriceRequest?, onResult: (ProductPrice?) -> Unit) {
        val tag = "ProductPriceNetwork"
        val op = "update"
        // Follows the same steps and failure handling as create, sending UPDATE_PRODUCT_PRICE as
        // the operation key.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "UPDATE_PRODUCT_PRICE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: null response or payload")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val jsonObj = json.decodeFromString<JsonObject>(responseBody)
            if (!isProductPriceSuccessBody(jsonObj)) {
                val st = jsonObj["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e(tag, "$op: server reported failure (status=$st)")
                onResult(null)
                return
            }
            SeldaroLogger.d(tag, "$op: success")
            onResult(json.decodeFromString<ProductPrice?>(responseBody))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Retrieves a list of product prices based on optional filtering criteria.
     *
     * @param request Filtering parameters or constraints used for retrieving data.
     * @param onResult Invoked with the retrieved list of [ProductPrice] items or null if an error occurred.
     */
    override suspend fun retrieve(request: RetrieveProductPriceRequest?, onResult: (List<ProductPrice>?) -> Unit) {
        val tag = "ProductPriceNetwork"
        val op = "retrieve"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "RETRIEVE_PRODUCT_PRICE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val responseBody = response.bodyAsText()
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: null response or payload")
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Retrieve has no success-body guard: any non-blank 2xx body is decoded as a list. A
            // JSON object body throws during decode and is reported as null.
            SeldaroLogger.d(tag, "$op: success")
            onResult(json.decodeFromString<List<ProductPrice>?>(responseBody))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Deletes a product price.
     *
     * @param request The product price(s) to delete.
     * @param onResult Invoked with `true` if deletion was successful, otherwise `false`.
     */
    override suspend fun delete(request: DeleteProductPriceRequest?, onResult: (Boolean) -> Unit) {
        val tag = "ProductPriceNetwork"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "DELETE_PRODUCT_PRICE")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The response body is never read here; the status code alone decides the Boolean.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "delete: HTTP ${response.status.value}")
                onResult(false)
                return
            }
            onResult(true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The message has no exception text, but the throwable is passed along so the logger
            // receives it.
            SeldaroLogger.e(tag, "delete failed", e)
            onResult(false)
        }
    }

    /** Creates a product price and returns the decoded entity or a structured [ApiError]. */
    suspend fun createAsync(request: CreateProductPriceRequest?): Result<ProductPrice> {
        // The key is created before the try, so an exception from fresh() propagates to the caller
        // instead of becoming a failed Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductPriceNetwork"
        val op = "create"
        // The try expression yields the parsed object or a categorized failure. The early returns
        // inside it skip decodeGuardedPrice and return their failure directly.
        val result: Result<JsonObject> =
            try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "CREATE_PRODUCT_PRICE")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val text =
                    readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    // A non-2xx status becomes whatever ApiError apiErrorForErrorBody builds from
                    // the status code and body text.
                    return Result.failure(
                        apiErrorForErrorBody(status, text),
                    )
                }
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    // A 2xx with a blank body, such as a 204, becomes Server "empty_response"
                    // carrying that status.
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                // This inner try reports a 2xx body that is not a JSON object as Server
                // "decode_error". Without it, the outer Throwable branch would label the same
                // failure a Network error.
                val decoded =
                    try {
                        json.decodeFromString<JsonObject>(text)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            ),
                        )
                    }
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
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
        // Failures from the try pass through unchanged, and a parsed object still has to clear the
        // success guard before it is decoded.
        return result.decodeGuardedPrice(op)
    }

    /** Updates a product price and returns the decoded entity or a structured [ApiError]. */
    suspend fun updateAsync(request: UpdateProductPriceRequest?): Result<ProductPrice> {
        // Mirrors createAsync exactly, except that it sends the UPDATE_PRODUCT_PRICE operation
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductPriceNetwork"
        val op = "update"
        val result: Result<JsonObject> =
            try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "UPDATE_PRODUCT_PRICE")
                val response: HttpResponse = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                val text =
                    readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    return Result.failure(
                        apiErrorForErrorBody(status, text),
                    )
                }
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                val decoded =
                    try {
                        json.decodeFromString<JsonObject>(text)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        return Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            ),
                        )
                    }
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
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
        return result.decodeGuardedPrice(op)
    }

    /** Rejects bodies that fail [isProductPriceSuccessBody] and decodes the rest as [ProductPrice]. */
    private fun Result<JsonObject>.decodeGuardedPrice(
        method: String,
    ): Result<ProductPrice> =
        runCatching {
            // getOrElse sits inside the inline runCatching, so its return leaves
            // decodeGuardedPrice directly and the earlier failure comes back unwrapped.
            val jsonObj =
                getOrElse { return Result.failure(it) }
            // Example: the body {"status":"ERROR","_id":"x"} fails here. The thrown ApiError is
            // caught by runCatching and becomes a failure, with 200 recorded whatever the actual
            // 2xx code was.
            if (!isProductPriceSuccessBody(jsonObj)) {
                val st = jsonObj["status"]?.jsonPrimitive?.contentOrNull
                SeldaroLogger.e("ProductPriceNetwork", "$method: server reported failure (status=$st)")
                throw ApiError.Server(
                    "server_reported_error",
                    "Server reported failure (httpCode=$st)",
                    200,
                )
            }
            // A decode exception here is also turned into a failure by runCatching, but it carries
            // the raw serialization exception, not an ApiError.
            json.decodeFromJsonElement<ProductPrice>(jsonObj)
        }

    /** Retrieves a filtered product-price list and returns it or a structured [ApiError]. */
    suspend fun retrieveAsync(request: RetrieveProductPriceRequest?): Result<List<ProductPrice>> {
        // Retrieve skips decodeGuardedPrice and returns the decoded list directly; a body of [] is
        // a success with an empty list.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ProductPriceNetwork"
        val op = "retrieve"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "RETRIEVE_PRODUCT_PRICE")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The same capped read as in createAsync. A failed read returns early, before the
            // status is checked.
            val text =
                readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            val decoded =
                try {
                    // The body must be a JSON array. An object body, even one with a failure
                    // status, ends as "decode_error".
                    json.decodeFromString<List<ProductPrice>>(text)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        ),
                    )
                }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts get their own ApiError.Timeout, checked before the more general IOException
            // branch.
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

    /** Deletes a product-price row and returns success or a structured [ApiError]. */
    suspend fun deleteAsync(request: DeleteProductPriceRequest?): Result<Boolean> {
        val tag = "ProductPriceNetwork"
        return try {
            // Unlike the other Async methods, this one creates the key inside the try, so an
            // exception from fresh() becomes a failed Result.
            val idempotencyKey = IdempotencyKey.fresh()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/productPrice/", "DELETE_PRODUCT_PRICE")
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Only the status is checked and the body is never read. Any 2xx gives success(true),
            // and this method never returns success(false).
            if (response.status.isSuccess()) {
                Result.success(true)
            } else {
                SeldaroLogger.e(tag, "delete: HTTP $status")
                // A non-2xx status becomes Server "delete_failed" carrying the code. For example,
                // a 404 yields the message "Delete failed (HTTP 404)".
                Result.failure(ApiError.Server("delete_failed", "Delete failed (HTTP $status)", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "delete failed", e)
            // Unlike the other Async methods, this returns the caught throwable itself: timeouts,
            // I/O errors and ResponseException are not mapped to ApiError categories.
            Result.failure(e)
        }
    }

}
