/*
 * Sends the marketplace cart, checkout and order requests through the shared seldaroClient and
 * decodes the JSON replies with AppJson. Every operation comes in two forms. One is a callback
 * method that launches on a private background scope and reports a nullable value or false. The
 * other is a suspend method ending in Async that returns a Result. Both forms build addresses
 * through url and encode bodies with the same Json instance, and the body-sending writes attach a
 * newly made Idempotency-Key. Callback forms read the whole body and test for blankness before
 * status; Async forms read a capped body, test status first, then blankness, then decode; both
 * rethrow coroutine cancellation instead of turning it into a result.
 */
package com.seldaro.commerce.feature.marketplace.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.marketplace.model.CartSummary
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.delete
import io.ktor.client.request.put
import com.seldaro.core.feature.marketplace.model.CheckoutRequest
import com.seldaro.core.feature.marketplace.model.MarketplaceOrder
import io.ktor.client.statement.HttpResponse
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CancellationException
import com.seldaro.core.di.SeldaroKoin
import kotlinx.serialization.builtins.ListSerializer

/**
 * The only state is the Json instance and the coroutine scope; each request's data lives in locals
 * of the method that sends it.
 */
class MarketplaceNetwork : IMarketplaceNetwork {

    companion object {
        private const val TAG = "MarketplaceNetwork"
        /**
         * Resolves the instance from the global Koin container, so Koin must be started with a
         * MarketplaceNetwork definition before the first call, or Koin's get throws; whether
         * repeated calls return one instance depends on how that definition is declared.
         */
        fun shared(): MarketplaceNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * One serializer configuration is used to encode request bodies and to decode replies, so any
     * setting in AppJson.json affects both directions.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and its other launches.
     * Dispatchers.Default means every onResult below runs on a background worker, so UI callers
     * must switch threads themselves. The logging handler receives anything a launch lets escape.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Joins the segments with slashes and passes that with the marketplace base path to
     * SeldaroConfig. For example, url("orders", "42") passes "orders/42" and url("cart/remove",
     * id) passes "cart/remove/" followed by id. Segments go in exactly as given.
     */
    private fun url(vararg segments: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/marketplace/", segments.joinToString("/"))

    /** Fetches the cart; passes null on a blank response, an HTTP error or a failure. */
    override fun getCart(onResult: (CartSummary?) -> Unit) {
        // launch returns at once and the result arrives later through onResult; if the scope's
        // work is cancelled, onResult is never called because cancellation is rethrown below.
        scope.launch {
            try {
                val client = seldaroClient
                val response = client.get(url("cart"))
                val body = response.bodyAsText()

                // run lets each early exit yield null through return@run while keeping a single
                // onResult call after the block. Blankness is tested before status, so a 500 reply
                // with an empty body is logged as blank and its status is not logged.
                val decoded: CartSummary? = run {
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "getCart: blank response")
                        return@run null
                    }
                    SeldaroLogger.d(TAG, "getCart: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "getCart: HTTP ${response.status.value}")
                        return@run null
                    }
                    // The nullable serializer lets a literal null body decode to null, so a 200
                    // reply of "null" reaches onResult as null, just like a failure; a malformed
                    // body throws and ends in the catch.
                    json.decodeFromString(CartSummary.serializer().nullable, body)
                }
                onResult(decoded)
            } catch (t: Throwable) {
                // Catching Throwable would also trap coroutine cancellation; rethrowing it ends
                // the cancelled launch without a callback instead of reporting null as if the
                // request had failed.
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "getCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /** Adds an item to the cart, sending a fresh Idempotency-Key with each call. */
    override fun addToCart(request: AddToCartRequest, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                // Made once per invocation, so a caller that retries by calling addToCart again
                // sends a key different from the first attempt's.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient
                val response = client.post(url("cart/add")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    // The request is encoded to a string with the shared Json, and the content
                    // type header tells the server to read it as JSON.
                    setBody(json.encodeToString(AddToCartRequest.serializer(), request))
                }
                val body = response.bodyAsText()

                // Same check order as getCart: blank body, then status, then a nullable decode;
                // each failure yields null.
                val decoded: CartSummary? = run {
                    if (body.isBlank()) {
                        SeldaroLogger.e(TAG, "addToCart: blank response")
                        return@run null
                    }
                    SeldaroLogger.d(TAG, "addToCart: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "addToCart: HTTP ${response.status.value}")
                        return@run null
                    }
                    json.decodeFromString(CartSummary.serializer().nullable, body)
                }
                onResult(decoded)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "addToCart failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Sends the changed item by PUT with a fresh Idempotency-Key and reports the decoded cart or
     * null. Unlike getCart, it calls onResult from each exit and returns from the launch, and it
     * catches CancellationException in its own branch ahead of the general catch.
     */
    override fun updateCartItem(request: UpdateCartItemRequest, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.put(url("cart/update")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // An empty body stops here even when the status is an error, so the HTTP branch
                // below only ever sees non-blank bodies.
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: blank response")
                    onResult(null); return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "updateCartItem: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "updateCartItem: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // A reply of null decodes to null and is passed on like a failure; a malformed
                // body throws into the catch below, which also reports null.
                onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "updateCartItem failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Removes one product by putting productId at the end of a DELETE path, with no request body
     * and no Idempotency-Key; the reply goes through the same blank, status and decode steps as
     * updateCartItem.
     */
    override fun removeFromCart(productId: String, onResult: (CartSummary?) -> Unit) {
        scope.launch {
            try {
                val response = seldaroClient.delete(url("cart/remove", productId))
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response")
                    onResult(null); return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                onResult(json.decodeFromString(CartSummary.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Reports only true or false: the response body is never read, so a cleared cart's contents
     * are not returned.
     */
    override fun clearCart(onResult: (Boolean) -> Unit) {
        scope.launch {
            try {
                val response: HttpResponse = seldaroClient
                    .delete(url("cart/clear"))
                // The 200..299 range is the same set isSuccess accepts elsewhere. A 204 with no
                // body counts as success here, although the body-reading methods would report that
                // same reply as blank.
                when (response.status.value) {
                    in 200..299 -> {
                        SeldaroLogger.d("MarketplaceNetwork", "clearCart: success")
                        onResult(true)
                    }
                    else -> {
                        SeldaroLogger.e("MarketplaceNetwork", "clearCart: unexpected status ${response.status.value}")
                        onResult(false)
                    }
                }
            } catch (e: Throwable) {
                // Timeouts, I/O errors and other exceptions all become false, so callers cannot
                // tell them apart from a rejected status.
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
                onResult(false)
            }
        }
    }

    /**
     * Places the order by POST with a fresh Idempotency-Key; a successful, non-blank reply is
     * decoded into the created MarketplaceOrder.
     */
    override fun checkout(request: CheckoutRequest, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient
                    .post(url("checkout")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(json.encodeToString(CheckoutRequest.serializer(), request))
                    }
                val bodyText = response.bodyAsText()
                // The blank check comes first, so an error status with an empty body ends here,
                // logged as blank rather than as an HTTP error.
                if (bodyText.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "checkout: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "checkout: success")
                // The decode runs only in the success branch, so an error body is never parsed;
                // with the nullable serializer, a body of null is passed on as null.
                when {
                    response.status.isSuccess() -> onResult(
                        json.decodeFromString(
                            MarketplaceOrder.serializer().nullable,
                            bodyText
                        )
                    )
                    else -> {
                        SeldaroLogger.e("MarketplaceNetwork", "checkout: HTTP ${response.status.value}")
                        onResult(null)
                    }
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "checkout failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // ── Orders ────────────────────────────────────────────────────────────────

    /** GET orders → list of orders, or null on failure */
    override fun getOrders(onResult: (List<MarketplaceOrder>?) -> Unit) {
        scope.launch {
            try {
                // An empty JSON array is not blank, so it decodes to an empty list and reaches
                // onResult as an empty list rather than null.
                val path = url("orders")
                val response: HttpResponse = seldaroClient.get(path)
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrders: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "getOrders: success")
                if (response.status.isSuccess()) {
                    // The reified call derives a serializer for the nullable list type, so a body
                    // of null gives null, "[]" gives an empty list, and a non-array body throws
                    // into the catch.
                    val items = json.decodeFromString<List<MarketplaceOrder>?>(body)
                    onResult(items)
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrders: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "getOrders failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /** GET orders/{orderId} → the order, or null on failure */
    override fun getOrderDetail(orderId: String, onResult: (MarketplaceOrder?) -> Unit) {
        scope.launch {
            try {
                // orderId becomes the last path segment; for example, orderId "A7" requests
                // orders/A7.
                val path = url("orders", orderId)
                val response: HttpResponse = seldaroClient.get(path)
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail: blank response")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d("MarketplaceNetwork", "getOrderDetail: success")
                if (response.status.isSuccess()) {
                    onResult(json.decodeFromString<MarketplaceOrder?>(body))
                } else {
                    SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail: HTTP ${response.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("MarketplaceNetwork", "getOrderDetail failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    // Fetches the cart; every failure is mapped to an ApiError result instead of being thrown.
    suspend fun getCartAsync(): Result<CartSummary> {
        val tag = "MarketplaceNetwork"
        val op = "getCart"
        // Starts at 0 and is set as soon as a response arrives; every later use of status comes
        // after that assignment.
        var status = 0
        return try {
            val response =
                seldaroClient.get(url("cart"))
            status = response.status.value
            val body =
                response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, unlike getCart, so a 404 with an empty body
            // becomes apiErrorForErrorBody(404, "") rather than an empty_response error.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(httpCode = status, body = body))
            }
            // Only a 2xx reply gets here. An empty one becomes a Server error with code
            // empty_response that carries the real status; for example, a 204 gives httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        httpCode = status,
                        code = "empty_response",
                        message = "Server returned empty response",
                    ),
                )
            }
            // The inner try keeps decode failures apart from transport failures. A malformed 2xx
            // body becomes decode_error with the real status, while errors from the request go to
            // the outer catches. The non-nullable serializer means a body of null also fails here.
            try {
                val decoded = json.decodeFromString<CartSummary>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        httpCode = status,
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            // Ktor raises ResponseException for a status reply when the client validates
            // responses; such errors are mapped by apiErrorForResponseException with the tag and
            // op names, and this branch logs nothing itself.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts get their own ApiError.Timeout, separate from generic I/O failures; a null
            // exception message falls back to a fixed text.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Lower-level I/O failures become ApiError.Network with code network_error and the
            // exception kept as cause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Any other exception is also reported as network_error, so this code covers failures
            // that are not strictly network faults.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }


    /**
     * Follows the same steps as getCartAsync, adding a JSON body and an Idempotency-Key that is
     * generated once per call, before the try.
     */
    suspend fun addToCartAsync(request: AddToCartRequest): Result<CartSummary> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val op = "addToCart"
        try {
            val response = seldaroClient.post(url("cart/add")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(AddToCartRequest.serializer(), request))
            }
            val status = response.status.value
            // A failed body read is passed on as the call's failure.
            val responseBody = response.readCappedResponseBody(tag, op)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, responseBody)
                )
            }

            // Reached only with a 2xx status; an empty reply becomes an empty_response Server
            // error, with the arguments named so their order differs from the call in getCartAsync
            // without effect.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }

            // The try is an expression: on success it assigns cart, while the catch returns the
            // decode_error failure straight out of the function.
            val cart = try {
                json.decodeFromString(CartSummary.serializer(), responseBody)
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpCode = status,
                    )
                )
            }

            // The success log comes only after a decode, so it marks a cart that was actually
            // parsed.
            SeldaroLogger.d(tag, "$op: success")
            return Result.success(cart)
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (error: ResponseException) {
            return Result.failure(error.apiErrorForResponseException(tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            return Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (t: Throwable) {
            // An exception from encodeToString, thrown before anything is sent, also ends here and
            // is labelled network_error.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Sends the edited item by PUT with a fresh key; the reply goes through the same capped read,
     * status, blank and decode steps as addToCartAsync.
     */
    override suspend fun updateCartItemAsync(request: UpdateCartItemRequest): Result<CartSummary> {
        // A fresh key per call, sent in the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val operation = "updateCartItem"
        return try {
            val client = seldaroClient
            val response: HttpResponse = client.put(url("cart/update")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdateCartItemRequest.serializer(), request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // ApiError.Server is built positionally here as code, message, httpCode, the same
                // order that the named calls elsewhere spell out.
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val summary = json.decodeFromString<CartSummary>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(summary)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // ── Cart ──────────────────────────────────────────────────────────────────

    override suspend fun removeFromCartAsync(productId: String): Result<CartSummary> = try {
        // The function is expression-bodied: the whole try/catch is the returned value, while each
        // early return inside still exits with its own failure.
        val response = seldaroClient.delete(url("cart/remove", productId))
        val status = response.status.value
        // Body is read with a size cap; a failed read is returned to the caller as is.
        val body = response.readCappedResponseBody("MarketplaceNetwork", "removeFromCart")
            .getOrElse { capErr -> return Result.failure(capErr) }
        if (!response.status.isSuccess()) {
            // Map the error body so the server's code/message reach the caller.
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, body))
        }
        if (body.isBlank()) {
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: blank response body")
            return Result.failure(
                ApiError.Server("empty_response", "Server returned empty response", status),
            )
        }
        try {
            // The declared non-nullable CartSummary type picks the serializer, so a body of null
            // fails as decode_error.
            val result: CartSummary = json.decodeFromString(body)
            SeldaroLogger.d("MarketplaceNetwork", "removeFromCart: success")
            Result.success(result)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SeldaroLogger.e("MarketplaceNetwork", "removeFromCart: 2xx body failed to decode: ${e.message}", e)
            Result.failure(
                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
            )
        }
    } catch (e: CancellationException) {
        // Preserve structured-coroutine cancellation.
        throw e
    } catch (e: ResponseException) {
        Result.failure(e.apiErrorForResponseException("MarketplaceNetwork", "removeFromCart"))
    } catch (e: HttpRequestTimeoutException) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart timed out: ${e.message}", e)
        Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
    } catch (e: IOException) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart I/O error: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
        SeldaroLogger.e("MarketplaceNetwork", "removeFromCart failed: ${e.message}", e)
        Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }

    /**
     * Clears the cart without reading the body. Any 2xx gives success(true). Other statuses become
     * a Server error with code clear_cart_failed and the status as httpCode; for example, 409
     * gives "Clear cart failed (HTTP 409)".
     */
    override suspend fun clearCartAsync(): Result<Boolean> = try {
        val response = seldaroClient.delete(url("cart/clear"))
        if (response.status.isSuccess()) {
            Result.success(true)
        } else {
            SeldaroLogger.e("MarketplaceNetwork", "clearCart: HTTP ${response.status.value}")
            Result.failure(
                ApiError.Server(
                    "clear_cart_failed",
                    "Clear cart failed (HTTP ${response.status.value})",
                    response.status.value,
                ),
            )
        }
    } catch (e: CancellationException) {
        // Preserve structured-coroutine cancellation.
        throw e
    } catch (e: Throwable) {
        // Unlike the other Async methods, exceptions here are returned as thrown, not wrapped in
        // ApiError, so callers must not assume every failure from clearCartAsync is an ApiError.
        SeldaroLogger.e("MarketplaceNetwork", "clearCart failed: ${e.message}", e)
        Result.failure(e)
    }

    /**
     * Places the order by POST with a new Idempotency-Key and decodes the created order, using the
     * same capped read, status, blank and decode order as the other Async writes.
     */
    public suspend fun checkoutAsync(request: CheckoutRequest): Result<MarketplaceOrder> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "MarketplaceNetwork"
        val op = "checkout"
        return try {
            val response = seldaroClient.post(url("checkout")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Inside the request-builder lambda, the qualified this names the class's json
                // field explicitly; it is the same instance the other methods use unqualified.
                setBody(this@MarketplaceNetwork.json.encodeToString(CheckoutRequest.serializer(), request))
            }
            val code = response.status.value
            val text = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", code)
                )
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            try {
                val order = json.decodeFromString<MarketplaceOrder>(text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(order)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", code)
                )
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

    /** Fetches the marketplace orders, mapping every failure to an [ApiError] result. */
    override suspend fun getOrdersAsync(): Result<List<MarketplaceOrder>> {
        // Uses the companion TAG instead of a local tag string; the text is the same, so the log
        // lines match the other methods.
        val operation = "getOrders"
        return try {
            val response: HttpResponse = seldaroClient.get(url("orders"))
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, operation).getOrElse { return Result.failure(it) }
            // The branches are nested instead of returning early: success leads to the blank test
            // and then the decode, and the final else handles error statuses through
            // apiErrorForErrorBody.
            if (response.status.isSuccess()) {
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                } else {
                    try {
                        // ListSerializer over MarketplaceOrder decodes a JSON array. "[]" gives
                        // success with an empty list, while an object or a null body fails as
                        // decode_error.
                        val list = json.decodeFromString(ListSerializer(MarketplaceOrder.serializer()), body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(list)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = status,
                            ),
                        )
                    }
                }
            } else {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, body))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network I/O error"))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", cause = e, message = e.message ?: "Network request failed"))
        }
    }

    // Fetches a single marketplace order and maps every outcome to a Result.
    override suspend fun getOrderDetailAsync(orderId: String): Result<MarketplaceOrder> {
        val tag = "MarketplaceNetwork"
        val op = "getOrderDetail"
        return try {
            val client = seldaroClient
            val response: HttpResponse =
                client.get(url("orders", orderId))
            val status = response.status.value
            val text =
                readCappedResponseBody(response, tag, op).getOrElse {
                    return Result.failure(it)
                }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            // The if/else is itself returned, so each branch's Result, empty_response or the
            // decode outcome, becomes the function's value.
            return if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            } else {
                try {
                    // The non-nullable MarketplaceOrder type means a body of null fails here as
                    // decode_error instead of passing through.
                    val order: MarketplaceOrder = json.decodeFromString(text)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(order)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Exceptions that none of the earlier branches match end here and, as in the other
            // Async methods, are reported as network_error with the exception kept as cause.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}
