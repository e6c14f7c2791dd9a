/*
 * Sends cart, customer and invoice requests to the REST backend and turns each reply into a typed
 * result. Each suspend method makes a fresh idempotency key, resolves its URL through
 * SeldaroConfig, POSTs a JSON body with seldaroClient and reads the body under a cap. It then
 * checks the status, then whether the body is blank, then whether it decodes, and maps every
 * failure to an ApiError inside a Result. Each callback method only launches its work on the
 * class's private supervisor scope. The json instance and that scope are the only state kept
 * across calls, and shared() fetches the instance from Koin.
 */
package com.seldaro.commerce.feature.cart.network

import com.seldaro.core.feature.cart.model.CartItem
import com.seldaro.core.feature.cart.network.CartStatusResponse
import com.seldaro.core.feature.cart.network.CartTotalResponse
import com.seldaro.core.feature.cart.network.RetrieveCartItemsResponse
import com.seldaro.core.feature.customer.network.FetchCustomerRequest
import com.seldaro.core.feature.customer.network.FetchCustomerResponse
import com.seldaro.core.feature.customer.network.FindCustomerRequest
import com.seldaro.core.feature.customer.network.FindCustomerResponse
import com.seldaro.core.feature.customer.network.UpdateCustomerRequest
import com.seldaro.core.feature.customer.network.UpdateCustomerResponse
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceRequest
import com.seldaro.core.feature.invoice.network.CreateCustomerInvoiceResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.cart.network.CartItemIdRequest
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.UserBusinessStoreRequest
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.feature.cart.event.CartEvent
import io.ktor.client.statement.HttpResponse

/**
 * The only fields are json and scope. Each request keeps its key, URL, status and body in local
 * variables, so calls do not share per-request state through the instance.
 */
class CartNetwork : ICartNetwork {

    companion object {
        private const val TAG = "CartNetwork"

        // Resolves the instance registered in the Koin root scope.
        fun shared(): CartNetwork = KoinPlatform.getKoin().get<CartNetwork>()










    }

    /**
     * Used to decode every 2xx body in the suspend methods. It is the shared AppJson
     * configuration, so settings such as how unknown keys are handled come from there, not from
     * this class.
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope or its sibling launches.
     * Exceptions that escape a launched block go to the handler from SeldaroScope.
     * Dispatchers.Default runs the work off the calling thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("CartNetwork"),
    )

    /**
     * Returns at once, before any request is made. The outcome reaches onResult from inside the
     * launched coroutine, so the caller must not rely on which thread invokes it.
     */
    override fun addToCart(request: CartItem, onResult: (CartItem?) -> Unit) {
        scope.launch { sendAddToCart(request, onResult) }
    }

    /**
     * Each call gets its own coroutine on a multi-threaded dispatcher, so two quick calls, for
     * example an add followed by an update, are not guaranteed to reach the server in call order.
     */
    override fun updateCartItem(request: CartItem, onResult: (CartItem?) -> Unit) {
        scope.launch { sendUpdateCartItem(request, onResult) }
    }

    /**
     * Takes only the cart item id; the suspend variant, removeFromCartAsync, wraps such an id in
     * CartItemIdRequest before sending it.
     */
    override fun removeFromCart(cartItemId: String, onResult: (CartStatusResponse?) -> Unit) {
        scope.launch { sendRemoveFromCart(cartItemId, onResult) }
    }

    override fun retrieveCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (RetrieveCartItemsResponse?) -> Unit,
    ) {
        // The callback comes first here, so this resolves to a different retrieveCart overload
        // rather than calling this method recursively.
        scope.launch { retrieveCart(onResult, userId, businessId, storeId) }
    }

    /**
     * Takes the same user, business and store triple as retrieveCart and getCartTotal; the suspend
     * versions send that triple as one UserBusinessStoreRequest.
     */
    override fun clearCart(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartStatusResponse?) -> Unit,
    ) {
        scope.launch { sendClearCart(userId, businessId, storeId, onResult) }
    }

    override fun getCartTotal(
        userId: String,
        businessId: String,
        storeId: String,
        onResult: (CartTotalResponse?) -> Unit,
    ) {
        scope.launch { sendGetCartTotal(userId, businessId, storeId, onResult) }
    }

    /**
     * Takes a FindCustomerRequest and reports a FindCustomerResponse. The suspend counterpart
     * posts to the customer lookup action under the customer prefix.
     */
    override fun findInvoice(request: FindCustomerRequest, onResult: (FindCustomerResponse?) -> Unit) {
        scope.launch { sendFindInvoice(request, onResult) }
    }

    override fun createCustomerInvoice(
        request: CreateCustomerInvoiceRequest,
        onResult: (CreateCustomerInvoiceResponse?) -> Unit,
    ) {
        scope.launch { sendCreateCustomerInvoice(request, onResult) }
    }

    override fun updateCustomer(request: UpdateCustomerRequest, onResult: (UpdateCustomerResponse?) -> Unit) {
        scope.launch { sendUpdateCustomer(request, onResult) }
    }

    override fun retrieveCustomer(request: FetchCustomerRequest, onResult: (FetchCustomerResponse?) -> Unit) {
        // Like retrieveCart, the arguments are reordered with the callback first, which selects
        // another overload instead of recursing into this one.
        scope.launch { retrieveCustomer(onResult, request) }
    }


  /**
   * Posts the CartItem as JSON to the cart add action and decodes the reply as a CartItem.
   * Cancellation is rethrown; every other problem comes back as Result.failure carrying an
   * ApiError, so callers branch on the Result instead of catching.
   */
  override suspend fun addToCartAsync(request: CartItem): Result<CartItem> {
    val tag = "CartNetwork"
    val op = "addToCart"
    // Created once per invocation, before the try, so the one request built below carries this
    // key. Calling the method again, for example to retry, sends a new key.
    val idempotencyKey = IdempotencyKey.fresh()
    try {
      val networkClient = seldaroClient
      // Resolved inside the try, so if SeldaroConfig throws here, the Throwable clause at the
      // bottom reports it as a network_error failure.
      val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "add")
      // A non-2xx reply is handled by the status check below when the client returns it as a
      // response. If the client is configured to throw on such statuses instead, the
      // ResponseException clause handles it.
      val response = networkClient.post(endPoint) {
        contentType(ContentType.Application.Json)
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }
      // Captured once and reused in every ApiError built from this response, so error and decode
      // failures report the real HTTP code.
      val statusCode = response.status.value
      // The body is read before the status check so that error bodies also reach
      // apiErrorForErrorBody. getOrElse is inline, so this return leaves the whole method with the
      // read failure. A failed read on a 500 therefore surfaces as that read error, not as an HTTP
      // error.
      val raw = response.readCappedResponseBody(tag, op).getOrElse {
        return Result.failure(it)
      }
      // isSuccess covers 200 through 299. A 404 with body {"error":"x"} fails here and goes to
      // apiErrorForErrorBody(404, raw), so the blank check and decode are never reached.
      if (!response.status.isSuccess()) {
        SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, raw))
      }
      // isBlank is also true for whitespace-only text. A 204, or a 200 whose body is only a
      // newline, becomes empty_response with httpCode 204 or 200 rather than a decode_error.
      if (raw.isBlank()) {
        SeldaroLogger.e(tag, "$op: blank response body")
        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
      }
      return try {
        val decoded = json.decodeFromString<CartItem>(raw)
        SeldaroLogger.d(tag, "$op: success")
        Result.success(decoded)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        // A 2xx status with an unusable body, for example a 200 whose JSON lacks a required
        // CartItem field, is a server-side problem. It becomes decode_error and keeps httpCode
        // 200.
        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
      }
    } catch (e: CancellationException) {
      // Rethrown so structured concurrency still works. A cancelled caller sees the cancellation
      // itself, never a Result.
      throw e
    } catch (e: ResponseException) {
      // apiErrorForResponseException builds the ApiError from the exception and logs under this
      // tag and operation, so no extra log call is made here.
      return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
      // Catch clauses are tried from top to bottom. This clause must stay above the IOException
      // and Throwable clauses, or timeouts would be reported as network_error instead of
      // ApiError.Timeout.
      SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
      return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
      SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
      // Exception messages can be null, so each clause supplies a fixed fallback text and ApiError
      // always gets a message.
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
      SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
      // Catches everything not matched above, including Errors, and reports it as network_error
      // with the original throwable kept as the cause.
      return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
    }
  }


    /**
     * Create or update a cart line; returns the resulting [CartItem].
     * Every failure is mapped to a typed [ApiError] inside the result.
     */
    suspend fun updateCartItemAsync(request: CartItem): Result<CartItem> {
        // One key per call, as in addToCartAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val operation = "updateCartItem"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "update")
            // post already sets POST. This form sets the method and the URL inside the builder
            // instead of passing the URL as an argument, and it produces the same kind of request
            // as post(url).
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Same read-then-check order as addToCartAsync. The early return bypasses the outer
            // try's value and hands back the read failure as it is.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try has no return, but it is the last expression of the outer try, so its
            // Result becomes the method's return value.
            try {
                val decoded = json.decodeFromString<CartItem>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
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
            // Unlike addToCartAsync, this method returns the whole try expression, so each catch
            // clause only needs to produce its Result.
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


    /** Removes a line from the cart server-side (`POST /api/cart/remove`). */
    override suspend fun removeFromCartAsync(cartItemId: String): Result<CartStatusResponse> {
        val tag = "CartNetwork"
        val op = "removeFromCart"
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "remove")
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The id is wrapped in CartItemIdRequest, so the server receives a JSON object
                // holding the id rather than a bare string.
                setBody(CartItemIdRequest(cartItemId))
            }
            val statusCode = response.status.value
            // A failed body read is passed through unchanged.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            return try {
                // Passing CartStatusResponse.serializer() explicitly decodes the same way as the
                // reified decodeFromString<CartStatusResponse> used elsewhere.
                val decoded = json.decodeFromString(CartStatusResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                // A 200 reply such as {} decodes successfully only if every CartStatusResponse
                // field has a default; otherwise it lands here as decode_error with httpCode 200.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Feature-level Cart REST wrapper.
     *
     * Calls return a single [Result] value; cancellation is rethrown to the caller.
     */


    override suspend fun retrieveCartAsync(
        userId: String,
        businessId: String,
        storeId: String
    ): Result<RetrieveCartItemsResponse> {
        // This read-only retrieve still sends a fresh Idempotency-Key header, like every request
        // in this class.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val operation = "retrieveCart"
        try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "retrieve")
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The three ids travel together as one UserBusinessStoreRequest body. Nothing here
                // validates them, so empty strings are sent as they are.
                setBody(UserBusinessStoreRequest(userId, businessId, storeId))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // Decoded as RetrieveCartItemsResponse. An HTTP 200 carrying an empty JSON object
                // still counts as non-blank and goes through decoding.
                val decoded = json.decodeFromString(RetrieveCartItemsResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    override suspend fun clearCartAsync(
        userId: String,
        businessId: String,
        storeId: String,
    ): Result<CartStatusResponse> {
        val key = IdempotencyKey.fresh()
        // The success and failure branches are inverted compared with the other methods, but the
        // blank check sits inside the success branch, so the status is still judged first. A 500
        // with an empty body gives apiErrorForErrorBody(500, ""), not empty_response.
        return try {
            val client = seldaroClient
            val url: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/","clear")
            val response =
                client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(
                        UserBusinessStoreRequest(
                            userId = userId,
                            businessId = businessId,
                            storeId = storeId,
                        ),
                    )
                }
            val status = response.status.value
            // Tag and method are passed as named arguments here; they carry the same labels that
            // the other methods hold in local variables.
            val raw =
                response.readCappedResponseBody(
                    tag = "CartNetwork",
                    method = "clearCart",
                ).getOrElse { return Result.failure(it) }
            if (response.status.isSuccess()) {
                if (raw.isBlank()) {
                    SeldaroLogger.e("CartNetwork", "clearCart: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                // The try is the last expression of the if-branch, so its Result becomes the value
                // of the if and then of the outer return try.
                try {
                    val out = json.decodeFromString(CartStatusResponse.serializer(), raw)
                    SeldaroLogger.d("CartNetwork", "clearCart: success")
                    Result.success(out)
                } catch (c: CancellationException) {
                    throw c
                } catch (e: Exception) {
                    SeldaroLogger.e("CartNetwork", "clearCart: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            } else {
                SeldaroLogger.e("CartNetwork", "clearCart: HTTP error ($status)")
                // Non-2xx statuses reach this branch only after the body was read, so the error
                // body, possibly blank, is handed to apiErrorForErrorBody.
                Result.failure(apiErrorForErrorBody(httpCode = status, body = raw))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(e, tag = "CartNetwork", method = "clearCart"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("CartNetwork", "clearCart timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("CartNetwork", "clearCart I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("CartNetwork", "clearCart failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }


    /**
     * Posts the user, business and store identifiers to the cart total endpoint and
     * decodes the response, mapping failures to [ApiError].
     */
    suspend fun getCartTotalAsync(userId: String, businessId: String, storeId: String): Result<CartTotalResponse> {
        val tag = "CartNetwork"
        val op = "getCartTotal"
        val idempotencyKey = IdempotencyKey.fresh()
        // The catch clauses below run in the order timeout, I/O, ResponseException, then
        // Throwable. Kotlin uses the first clause whose type matches, so an exception that fits
        // two clauses goes to the earlier one.
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/cart/", "total")
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(UserBusinessStoreRequest(userId = userId, businessId = businessId, storeId = storeId),
                )
            }
            val status = response.status.value
            // If the capped read fails, the method returns that failure before any status or total
            // is looked at.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // CartTotalResponse is decoded only from a 2xx, non-blank body. For example, a 200
                // with valid JSON becomes Result.success after a debug log.
                val decoded = json.decodeFromString<CartTotalResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) { throw ce }
            catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (ce: CancellationException) { throw ce }
        catch (te: HttpRequestTimeoutException) {
            // Caught explicitly so timeouts are reported as timeouts rather than
            // as generic network errors.
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(cause = te, message = te.message ?: "Request timed out"))
        } catch (io: java.io.IOException) {
            // Socket-level I/O failures.
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (re: ResponseException) { Result.failure(apiErrorForResponseException(re, tag, op)) }
        catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // Posts the lookup request and maps the HTTP outcome and transport errors into a Result.
    override suspend fun findInvoiceAsync(request: FindCustomerRequest): Result<FindCustomerResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val op = "findInvoice"
        return try {
            val client = seldaroClient
            // The action name is the upper-case FIND_CUSTOMER_BY_MOBILE under the customer prefix,
            // so the reply is decoded as a FindCustomerResponse, not as an invoice.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/",
                "FIND_CUSTOMER_BY_MOBILE"
            )
            // Uses the same builder form as updateCartItemAsync, setting the method and URL inside
            // the block.
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode
                    )
                )
            }
            try {
                val decoded = json.decodeFromString<FindCustomerResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException is called here with the exception as receiver, with the
            // same tag and operation labels that the other clauses log under.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network I/O error",
                    e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e
                )
            )
        }
    }



    /**
     * Posts the invoice request to the invoice prefix and decodes a CreateCustomerInvoiceResponse.
     * As in the other methods, cancellation is rethrown and every other failure becomes a
     * Result.failure holding an ApiError.
     */
    override suspend fun createCustomerInvoiceAsync(
        request: CreateCustomerInvoiceRequest
    ): Result<CreateCustomerInvoiceResponse> {
        // Fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val featureName = "CartNetwork"
        val funcName = "createCustomerInvoice"
        try {
            val client = seldaroClient
            // The action segment comes from CartEvent.generateCustomerInvoice.value, so changing
            // that event's value changes the URL this method calls.
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/invoice/", CartEvent.generateCustomerInvoice.value)
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The explicit type argument pins the serialized type to
                // CreateCustomerInvoiceRequest, the same type inference would pick from request.
                setBody<CreateCustomerInvoiceRequest>(request)
            }

            val statusCode = response.status.value
            val rawBody = readCappedResponseBody(response, featureName, funcName).getOrElse {
                return Result.failure(it)
            }
            // The whole if/else is one returned expression. Blank and decode outcomes are nested
            // inside the success branch, so a non-2xx status is handled before the body content is
            // looked at.
            return if (response.status.isSuccess()) {
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(featureName, "$funcName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode
                        )
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<CreateCustomerInvoiceResponse>(rawBody)
                        SeldaroLogger.d(featureName, "$funcName: success")
                        Result.success(decoded)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (t: Exception) {
                        SeldaroLogger.e(featureName, "$funcName: 2xx body failed to decode: ${t.message}", t)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${t.message}",
                                httpCode = statusCode
                            )
                        )
                    }
                }
            } else {
                // Map non-2xx responses into ApiError.
                SeldaroLogger.e(featureName, "$funcName: HTTP error ($statusCode)")
                Result.failure<CreateCustomerInvoiceResponse>(apiErrorForErrorBody(statusCode, rawBody))
            }
        } catch (ce: CancellationException) {
            throw ce   // never swallow cancellation
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, featureName, funcName))
        } catch (e: HttpRequestTimeoutException) {
            // The log text carries the operation name, while the ApiError.Timeout message carries
            // only the exception's message or the fallback text.
            val msg = "$funcName timed out: ${e.message}"
            SeldaroLogger.e(featureName, msg, e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(featureName, "$funcName I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            // Anything else is reported as a Network failure.
            SeldaroLogger.e(featureName, "$funcName failed: ${t.message}", t)
            return Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }


    /**
     * Sends the customer update over REST and maps the outcome, including
     * HTTP, decoding and transport failures, to a Result.
     */
    suspend fun updateCustomerAsync(
        request: UpdateCustomerRequest,
    ): Result<UpdateCustomerResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val fn = "updateCustomer"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/customer/", "UPDATE_CUSTOMER"
            )
            val response = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The failure from reading the body is returned unchanged, naming it transportError,
            // before the status is looked at.
            val rawBody = response.readCappedResponseBody(tag, fn).getOrElse { transportError ->
                return Result.failure(transportError)
            }
            when {
                // when tests its branches top to bottom. A 503 with a blank body matches this
                // first branch and becomes an HTTP error, never empty_response.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$fn: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }
                // Reached only for 2xx statuses, so empty_response always carries a 2xx httpCode,
                // for example 204.
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$fn: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                }
                else -> try {
                    // The else branch's try is the value of the when, and the when is the value of
                    // the outer return try.
                    val decoded = json.decodeFromString<UpdateCustomerResponse>(rawBody)
                    SeldaroLogger.d(tag, "$fn: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$fn: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    override suspend fun retrieveCustomerAsync(request: FetchCustomerRequest): Result<FetchCustomerResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CartNetwork"
        val op = "retrieveCustomer"
        return try {
            val client = seldaroClient
            // Despite its name, baseUrl holds the full endpoint for the RETRIEVE_CUSTOMER action
            // and is posted to directly.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/customer/", "RETRIEVE_CUSTOMER")

            // Typed explicitly as HttpResponse; the status and body are both taken from this one
            // response object.
            val response: HttpResponse = client.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Reading the body under a cap keeps an oversized reply from being loaded whole. A
            // read failure is returned as it is, before the status is checked.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode),
                )
            }
            try {
                // Decoded only when the status is 2xx and the body is not blank; any decode
                // exception other than cancellation becomes decode_error with the 2xx status.
                val decoded = json.decodeFromString(FetchCustomerResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e // never swallow cancellation
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // The final fallback keeps the original throwable as the cause, so callers can inspect
            // it through the Network error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
