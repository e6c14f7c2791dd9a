/*
 * Sends order create, retrieve, item-list, update and paginated-fetch calls as JSON POSTs through
 * the shared Ktor client. Each call goes to an endpoint resolved from SeldaroConfig and carries an
 * Idempotency-Key header. The *Async suspend functions are the main path: they read a capped body
 * and return a Result, rethrowing cancellation and turning non-2xx status, blank bodies, decode
 * failures, timeouts and I/O errors into ApiError values. The IOrderNetwork callback overrides
 * launch on a private supervisor scope and reduce that Result to a nullable response. The send*
 * functions and create() call the client directly and report every failure as a bare null.
 */
package com.seldaro.commerce.feature.order.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.order.network.RetrieveOrderRequest
import com.seldaro.core.feature.order.network.RetrieveOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.order.network.CreateOrderRequest
import com.seldaro.core.feature.order.network.CreateOrderResponse
import com.seldaro.core.feature.order.network.OrderItemListResponse
import com.seldaro.core.feature.order.network.RetrieveOrderItemsRequest
import com.seldaro.core.feature.order.network.UpdateOrderRequest
import com.seldaro.core.feature.order.network.UpdateOrderResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform

class OrderNetwork : IOrderNetwork {

    /**
     * Suspends until the POST finishes and reports null for a blank body, a non-2xx status, a body
     * that decodes to null, or any non-cancellation exception. Unlike fetchPaginatedAsync, it
     * reads the whole body with bodyAsText instead of readCappedResponseBody and passes no error
     * detail to the caller.
     */
    suspend fun sendFetchPaginated(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
        try {
            // The key is obtained per call here, whereas both create paths derive theirs from the
            // request through createOrderIdempotencyKey.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // The blank check runs before the status check. A 500 with an empty body is therefore
            // logged as a null payload, not as an HTTP error.
            if (payload.isBlank()) {
                SeldaroLogger.e("OrderNetwork", "fetchPaginated: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("OrderNetwork", "fetchPaginated page=${request.page}: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("OrderNetwork", "fetchPaginated: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument makes a body of literal JSON null decode to null instead
            // of throwing. A malformed body throws and is handled by the Throwable catch below.
            onResult(json.decodeFromString<RetrieveOrderResponse?>(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("OrderNetwork", "fetchPaginated failed", e)
            onResult(null)
        }
    }

    /**
     * Same request, endpoint key (RETRIEVE_ORDER) and null-on-failure handling as
     * sendFetchPaginated. The only difference is that a blank body is reported without a log line.
     */
    suspend fun sendRetrieve(request: RetrieveOrderRequest, onResult: (RetrieveOrderResponse?) -> Unit) {
        val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(base)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // Returns silently, so a blank body cannot be told apart from other failures in the
            // logs.
            if (payload.isBlank()) {
                onResult(null)
                return
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("OrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<RetrieveOrderResponse?>(payload))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("OrderNetwork", "retrieve failed", e)
            onResult(null)
        }
    }


    /**
     * One Json instance from AppJson shared by every decode in this class, so all responses follow
     * the same decoding settings.
     */
    val json: Json = AppJson.json
    /**
     * Because of the SupervisorJob, one failed launch neither cancels this scope nor cancels other
     * requests in flight. Uncaught failures go to the SeldaroScope handler. With
     * Dispatchers.Default, every onResult passed to the overrides runs on a background thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("OrderNetwork"))

    /**
     * getOrNull drops the ApiError, so callers of this override only see null on failure, never
     * the reason.
     */
    override fun retrieve(request: RetrieveOrderRequest, onResult: (response: RetrieveOrderResponse?) -> Unit) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }

    /**
     * Does not go through createAsync. It reads the full body with bodyAsText, checks for a blank
     * body before the status, and decodes with a nullable serializer. Like createAsync, it derives
     * the key through createOrderIdempotencyKey.
     */
    override fun create(request: CreateOrderRequest, onResult: (response: CreateOrderResponse?) -> Unit) {
        scope.launch {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "CREATE_ORDER")
            try {
                val idempotencyKey = createOrderIdempotencyKey(request)
                // post(endPoint) sets both the URL and the POST method, so no explicit method
                // assignment is needed here.
                val response: HttpResponse = seldaroClient.post(endPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                // return@launch ends only this coroutine, after onResult(null) has been delivered.
                if (body.isBlank()) { onResult(null); return@launch }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("OrderNetwork", "create: HTTP ${response.status.value}"); onResult(null); return@launch
                }
                // The nullable serializer turns a literal JSON null body into a null result
                // instead of a decode exception.
                onResult(json.decodeFromString(CreateOrderResponse.serializer().nullable, body))
            } catch (e: CancellationException) {
                throw e  // never swallow structured-concurrency cancellation
            } catch (e: Throwable) {
                // Decode errors, I/O errors and timeouts all end up here and reach the caller as a
                // bare null.
                SeldaroLogger.e("OrderNetwork", "create failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Idempotency key for order creation, keyed on the order id and scoped to
     * the user id when one is present (a blank user id is passed as null).
     */
    internal fun createOrderIdempotencyKey(request: CreateOrderRequest) =
        IdempotencyKey.forRequest(
            operation = "createOrder",
            payloadJson = request.orderId.toString(),
            userId = request.userId.ifBlank { null },
        )

    override fun update(request: UpdateOrderRequest, onResult: (response: UpdateOrderResponse?) -> Unit) {
        // Failures from updateAsync are reduced to null by getOrNull before the callback sees
        // them.
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }

    override fun fetchPaginated(request: RetrieveOrderRequest, onResult: (response: RetrieveOrderResponse?) -> Unit) {
        // Delegates to fetchPaginatedAsync and reduces its Result to a nullable response for the
        // callback.
        scope.launch { onResult(fetchPaginatedAsync(request).getOrNull()) }
    }

    // ── Async core: each call returns Result<T> ────────────────

    suspend fun retrieveAsync(request: RetrieveOrderRequest): Result<RetrieveOrderResponse> {
        // The key is taken before the try block. If IdempotencyKey.fresh throws, the exception
        // reaches the caller instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val action = "retrieve"
        return try {
            // Endpoint resolution sits inside the try. A configuration failure therefore comes
            // back as an ApiError.Network from the final Throwable catch.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // readCappedResponseBody yields a Result. If that Result is a failure, it is returned
            // unchanged before the status is examined, even for a non-2xx response.
            val bodyResult = readCappedResponseBody(response, tag, action)
            // The return inside this inline let exits retrieveAsync itself, not just the lambda.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            // getOrThrow cannot throw here, because a failed Result has already been returned on
            // the line above.
            val body = bodyResult.getOrThrow()
            // The status is checked before the blank test. A 404 with an empty body becomes
            // apiErrorForErrorBody(404, "") rather than empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // Only reached on 2xx. A 200 whose body is "  " yields
            // ApiError.Server("empty_response", …, 200).
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // The inner try separates bad content from transport failures. A 200 with the body
            // {"id": becomes decode_error carrying status 200 and the parser message, not
            // network_error.
            try {
                val decoded = json.decodeFromString(RetrieveOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: ResponseException) {
            // ResponseException is handed to apiErrorForResponseException, which both produces the
            // ApiError and receives the tag and action.
            apiErrorForResponseException(e, tag, action).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun retrieveItemsAsync(request: RetrieveOrderItemsRequest): Result<OrderItemListResponse> {
        // Same flow as retrieveAsync: a fresh key per call, the RETRIEVE_ORDER_ITEMS endpoint, and
        // a decode into OrderItemListResponse.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val action = "retrieveItems"
        return try {
            // Resolved inside the try, so a lookup failure for RETRIEVE_ORDER_ITEMS is returned as
            // a network_error Result.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER_ITEMS")
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            // A failed capped read short-circuits before any status or blank check.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                // The raw error body goes to apiErrorForErrorBody together with the status, which
                // builds the ApiError for a non-2xx reply.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // Strict decode into OrderItemListResponse. Failures fall to the inner catches
                // below and keep the 2xx status.
                val decoded = json.decodeFromString(OrderItemListResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: ResponseException) {
            apiErrorForResponseException(e, tag, action).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun createAsync(request: CreateOrderRequest): Result<CreateOrderResponse> {
        // The key comes from the order id and user id, as in create(). It is computed outside the
        // try, so an exception from createOrderIdempotencyKey propagates instead of becoming a
        // Result.failure.
        val idempotencyKey = createOrderIdempotencyKey(request)
        val tag = "OrderNetwork"
        val action = "create"
        return try {
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "CREATE_ORDER")
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            // As in the other Async methods, a body-read failure is returned before the status is
            // examined.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                // A non-2xx create reply is returned as the ApiError built from its status and
                // error body. No decode is attempted.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // A non-nullable serializer is used here, unlike create(), so a literal null body
                // is treated as a decode_error rather than a success.
                val decoded = json.decodeFromString(CreateOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: ResponseException) {
            // ResponseException is mapped through the shared apiErrorForResponseException helper,
            // as in every Async method.
            apiErrorForResponseException(e, tag, action).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun updateAsync(request: UpdateOrderRequest): Result<UpdateOrderResponse> {
        // A fresh key per call. Unlike creation, two identical update requests therefore do not
        // share a key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val action = "update"
        return try {
            // The endpoint key is UPDATE_ORDER under the same /api/order/ path as the other calls.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "UPDATE_ORDER")
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                // A non-2xx update reply is mapped from its status and error body before any blank
                // or decode check.
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // Decodes into UpdateOrderResponse. Exceptions other than cancellation become
                // decode_error carrying the status code.
                val decoded = json.decodeFromString(UpdateOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: ResponseException) {
            // ResponseException is mapped the same way as in the other Async methods.
            apiErrorForResponseException(e, tag, action).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            // Timeouts are reported as ApiError.Timeout, kept separate from generic network_error
            // by the catch order.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    suspend fun fetchPaginatedAsync(request: RetrieveOrderRequest): Result<RetrieveOrderResponse> {
        // Identical to retrieveAsync except for the action name in logs. Paging is carried only
        // inside the request body sent to RETRIEVE_ORDER.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "OrderNetwork"
        val action = "fetchPaginated"
        return try {
            // The same endpoint key as retrieveAsync. The server sees both calls as the same
            // operation.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/order/", "RETRIEVE_ORDER")
            val response: HttpResponse = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, action)
            // A body-read failure is returned at once, keeping the helper's own error.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                // Only a 2xx reply with a blank body reaches this branch, so the status code
                // recorded here is always a success code.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                // Decodes into RetrieveOrderResponse, the same type retrieveAsync returns.
                val decoded = json.decodeFromString(RetrieveOrderResponse.serializer(), body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e  // never swallow structured-concurrency cancellation
        } catch (e: ResponseException) {
            apiErrorForResponseException(e, tag, action).let { Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            // A null timeout message falls back to "Request timed out".
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            // The last-resort branch: any other Throwable is returned as ApiError.Network rather
            // than thrown.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Resolving through Koin means callers share whatever instance the Koin module registered. It
     * requires Koin to be started with an OrderNetwork definition, or get throws.
     */
    companion object {
        // Resolves the shared instance from the Koin root scope.
        fun shared(): OrderNetwork = KoinPlatform.getKoin().get()
    }
}
