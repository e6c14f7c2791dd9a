/*
 * Sends purchase-order actions (get, create, update, delete, send, receive, cancel) as JSON POSTs
 * to one inventory path, with the action name passed alongside the path to SeldaroConfig to build
 * each endpoint. Every call makes its own idempotency key and sends it as a header. The callback
 * methods read the whole body and pass the decoded object, or null, to onResult. The Async methods
 * read a capped body and wrap each outcome in a Result, turning failures into ApiError values.
 * Both families share seldaroClient and the decoder property, and neither keeps any state between
 * calls.
 */
package com.seldaro.commerce.feature.inventory.purchaseorder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.RetrievePurchaseOrderResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CreatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.UpdatePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.DeletePurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.SendPurchaseOrderResponse
import io.ktor.client.request.request
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.CancelPurchaseOrderResponse
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderRequest
import com.seldaro.core.feature.inventory.purchaseorder.network.ReceivePurchaseOrderResponse
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import java.io.IOException
import kotlinx.serialization.decodeFromString
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient

/**
 * Posts a purchase order retrieve request and hands the decoded response,
 * or null on any failure, to a callback.
 */
class PurchaseOrderNetwork : BaseNetwork(), IPurchaseOrderNetwork {

    /**
     * The request is nullable here and is passed to setBody as it is. The outcome reaches the
     * caller only through onResult, which runs on the calling coroutine before this function
     * returns.
     */
    override suspend fun retrieve(
        request: RetrievePurchaseOrderRequest?,
        onResult: (RetrievePurchaseOrderResponse?) -> Unit
    ) {
        // The path and the action name "get" are handed to SeldaroConfig, which builds the full
        // URL.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/purchase-order/",
            "get"
        )
        // runCatching wraps the request, the body read and the decode, so any throwable from those
        // steps goes to onFailure. The return@runCatching exits below leave only the block and
        // skip the decode.
        runCatching {
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                // Each call to retrieve asks for a new key, so two separate calls never share one.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The whole body is read as text with no size limit, unlike the capped read used by
            // the Async methods.
            val text = response.bodyAsText()
            // Blankness is checked before the status. A 404 with an empty body therefore logs
            // "null response or payload" rather than the HTTP code.
            if (text.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return@runCatching
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "retrieve: success")
            // A non-2xx status with a non-blank body also yields null, and the body text is
            // dropped without being logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return@runCatching
            }
            // Because the serializer is nullable, a body that is exactly the JSON literal null
            // decodes to null and is passed on as a normal result. Malformed JSON throws and is
            // handled by onFailure.
            val parsed = decoder.decodeFromString(
                RetrievePurchaseOrderResponse.serializer().nullable,
                text
            )
            onResult(parsed)
        }.onFailure {
            // Cancellation must propagate to the calling coroutine
            if (it is CancellationException) throw it
            // Every non-cancellation failure ends the same way: the message and throwable are
            // logged, and the caller gets null.
            SeldaroLogger.e("PurchaseOrderNetwork", "retrieve failed: ${it.message}", it)
            onResult(null)
        }
    }

    companion object {
        /**
         * Looks up the instance in Koin's global container. Koin must already be started with a
         * PurchaseOrderNetwork binding, or get() throws. Whether repeated calls return the same
         * object depends on that binding's scope.
         */
        fun shared(): PurchaseOrderNetwork = KoinPlatform.getKoin().get()


        /**
         * The log tag used by delete, send and updateAsync. It holds the same text as the literals
         * used elsewhere.
         */
        private const val TAG = "PurchaseOrderNetwork"










    /**
     * The log tag used by cancelAsync. Its value is the same as TAG.
     */
    private const val LOG_TAG = "PurchaseOrderNetwork"

    }

    /**
     * Posts purchase-order create and update requests to the inventory endpoint and reports
     * the decoded response, or null on failure, through the callback.
     */

    override suspend fun create(request: CreatePurchaseOrderRequest, onResult: (CreatePurchaseOrderResponse?) -> Unit) {
        // The same inventory path as every other method, with the action "create".
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
        try {
            // The key is created inside the try, so a failure while making it is logged and
            // reported as null, like any other error.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            // An empty body on any status, including 2xx, short-circuits to null before the status
            // is examined.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "create: success")
            // Non-2xx with a body yields null. Only the numeric status is logged.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decodes with a nullable serializer, so a JSON null body gives onResult(null) without
            // logging an error.
            onResult(decoder.decodeFromString(CreatePurchaseOrderResponse.serializer().nullable, bodyText))
        } catch (e: CancellationException) {
            // This clause comes first, so cancellation escapes instead of falling into the
            // Throwable handler below.
            throw e
        } catch (e: Throwable) {
            // Network, timeout and decode errors all collapse to one log line and a null result.
            SeldaroLogger.e("PurchaseOrderNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Follows the same steps as create, but uses the action "update" and the update request and
     * response types.
     */
    override suspend fun update(request: UpdatePurchaseOrderRequest, onResult: (UpdatePurchaseOrderResponse?) -> Unit) {
        // The endpoint is resolved before the try, so a failure inside SeldaroConfig propagates to
        // the caller instead of becoming onResult(null).
        val baseUrl = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/purchase-order/", "update")
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (bodyText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("PurchaseOrderNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(decoder.decodeFromString(UpdatePurchaseOrderResponse.serializer().nullable, bodyText))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e("PurchaseOrderNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /*
     * Purchase-order delete and send requests: each posts its body with an
     * idempotency key and decodes the reply.
     */

    override suspend fun delete(request: DeletePurchaseOrderRequest, onResult: (DeletePurchaseOrderResponse?) -> Unit) {
        // The shared base path. Only the action string differs between methods.
        val path = "/api/inventory/purchase-order/"
        // Resolved outside the try, so an exception here is not turned into onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "delete")
        try {
            // A new key is made for every call and sent as a header.
            val idempotencyKey = IdempotencyKey.fresh()

            // Uses the general request builder with the method set explicitly. The result is still
            // a JSON POST with the key header and body, as in the other methods.
            val httpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
                method = HttpMethod.Post
            }

            // The full body text is read before the status check.
            val rawBody = httpResponse.bodyAsText()
            // Blank takes precedence over status. For example, a 500 with no body logs "null
            // response or payload".
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }

            // This line runs before the status is checked, so it appears for non-2xx responses
            // that have a body too.
            SeldaroLogger.d(TAG, "delete: success")

            // Non-2xx with a non-blank body ends with null, and only the code is logged.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // A nullable decode: the body "null" gives a null result, and invalid JSON throws into
            // the catch below.
            val result = decoder.decodeFromString(DeletePurchaseOrderResponse.serializer().nullable,rawBody)

            onResult(result)
        } catch (e: Throwable) {
            // The cancellation check sits inside a single Throwable catch, so it has to stay the
            // first statement there.
            if (e is CancellationException) throw e
            // Logged under TAG, which has the same text as the literal tag in the other methods.
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Has the same shape as delete: the action "send" is paired with the send request and response
     * types.
     */
    override suspend fun send(request: SendPurchaseOrderRequest, onResult: (SendPurchaseOrderResponse?) -> Unit) {
        val path = "/api/inventory/purchase-order/"
        // Built outside the try, like delete. A config failure propagates instead of producing
        // null.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(path, "send")
        try {
            // A new key is made for every call and sent as a header.
            val idempotencyKey = IdempotencyKey.fresh()

            // An explicit POST through the request builder, carrying the JSON content type, the
            // key header and the body.
            val httpResponse = seldaroClient.request {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
                method = HttpMethod.Post
            }

            // The body is read without a size cap.
            val rawBody = httpResponse.bodyAsText()
            // An empty body always means null here, whatever the status code.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "send: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d(TAG, "send: success")

            // Errors with a body also give null. The caller cannot tell them apart from other
            // failures.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "send: HTTP ${httpResponse.status.value}")
                onResult(null)
                return
            }

            // A nullable decode, so the literal null body counts as a valid null result.
            val result = decoder.decodeFromString(SendPurchaseOrderResponse.serializer().nullable,rawBody)

            onResult(result)
        } catch (e: Throwable) {
            // Cancellation is rethrown so the caller's coroutine stops, and everything else
            // becomes null.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "send failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Posts a receive request for a purchase order with a freshly generated idempotency key.
     * The decoded response, or null on any failure, is passed to [onResult].
     *
     * Endpoint: POST /api/inventory/purchase-order/receive
     */
    override suspend fun receive(
        request: ReceivePurchaseOrderRequest,
        onResult: (ReceivePurchaseOrderResponse?) -> Unit
    ) {
        // The action string "receive" joins the shared purchase-order path.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "receive")

        try {
            // A new key for each receive call, sent in the header below.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // An empty body yields null before the status is consulted.
            if (responseText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "receive: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PurchaseOrderNetwork", "receive: success")
            // The decode runs only on 2xx. The other branch discards the body and reports null.
            if (response.status.isSuccess()) {
                // The reified form with a nullable type argument behaves like the nullable
                // serializer: a JSON null body becomes a null result.
                onResult(decoder.decodeFromString<ReceivePurchaseOrderResponse?>(responseText))
            } else {
                SeldaroLogger.e("PurchaseOrderNetwork", "receive: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Any failure other than cancellation, including a decode error on a 2xx body, is
            // logged and reported as null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "receive failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Posts a cancel request for a purchase order with a freshly generated idempotency key.
     * The decoded response, or null on any failure, is passed to [onResult].
     *
     * Endpoint: POST /api/inventory/purchase-order/cancel
     */
    override suspend fun cancel(
        request: CancelPurchaseOrderRequest,
        onResult: (CancelPurchaseOrderResponse?) -> Unit
    ) {
        // The action string "cancel" joins the shared purchase-order path.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "cancel")

        try {
            // A new key per cancel call.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val responseText = response.bodyAsText()
            // Blank beats status: a 2xx with an empty body and a 4xx with an empty body both end
            // here.
            if (responseText.isBlank()) {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("PurchaseOrderNetwork", "cancel: success")
            // Only a 2xx reaches the decoder. Any other status logs its code and gives null.
            if (response.status.isSuccess()) {
                // A nullable decode, so the body null is passed on as a null result without any
                // error log.
                onResult(decoder.decodeFromString<CancelPurchaseOrderResponse?>(responseText))
            } else {
                SeldaroLogger.e("PurchaseOrderNetwork", "cancel: HTTP ${response.status.value}")
                onResult(null)
            }
        } catch (e: Throwable) {
            // Cancellation propagates, and all other throwables are logged and turned into null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("PurchaseOrderNetwork", "cancel failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * The Result-returning twin of retrieve. Success always carries a non-null response, and every
     * failure other than cancellation comes back as Result.failure instead of a thrown exception.
     */
    override suspend fun retrieveAsync(
        request: RetrievePurchaseOrderRequest
    ): Result<RetrievePurchaseOrderResponse> {
        // Created before the try, so an exception from key creation escapes to the caller instead
        // of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val callTag = "PurchaseOrderNetwork"
        val callName = "retrieve"
        try {
            // The endpoint uses the action "get". The URL is passed to request(), and the method
            // is set to POST inside the builder.
            val response: HttpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "get")
            ) {
                this.method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read, so every later ApiError can carry
            // the HTTP code.
            val statusCode = response.status.value
            // Returns a Result holding the body text. A failed or over-cap read is forwarded
            // unchanged on the next line.
            val bodyOrError = readCappedResponseBody(response, callTag, callName)
            // Returns the read failure as it is, without mapping it to another ApiError. After
            // this check getOrThrow cannot throw.
            bodyOrError.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyText = bodyOrError.getOrThrow()
            // Status is checked before blankness here, which is the reverse of the callback
            // methods. A 503 with an empty body becomes apiErrorForErrorBody(503, "").
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(callTag, "$callName: HTTP error ($statusCode)")
                return Result.failure<RetrievePurchaseOrderResponse>(
                    apiErrorForErrorBody(statusCode, bodyText)
                )
            }
            // Only a 2xx can reach this check. A 204 with no body becomes ApiError.Server with the
            // code empty_response and httpCode 204.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(callTag, "$callName: blank response body")
                return Result.failure<RetrievePurchaseOrderResponse>(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode)
                )
            }
            return try {
                // The serializer is non-nullable, so a body of null throws and is reported as
                // decode_error instead of a null success.
                val decoded = decoder.decodeFromString(RetrievePurchaseOrderResponse.serializer(), bodyText)
                SeldaroLogger.d(callTag, "$callName: success")
                Result.success<RetrievePurchaseOrderResponse>(decoded)
            } catch (e: CancellationException) {
                // Rethrown from the inner try so cancellation during decoding is not turned into
                // decode_error.
                throw e
            } catch (e: Exception) {
                // Only Exception is caught here. Other throwables, such as Errors, pass to the
                // outer catch and become ApiError.Network.
                SeldaroLogger.e(callTag, "$callName: 2xx body failed to decode: ${e.message}", e)
                Result.failure<RetrievePurchaseOrderResponse>(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = statusCode)
                )
            }
        } // ──────────────────────────────────────────────────
        // Typed-error boundary.
        //
        // Every catch maps to the typed ApiError hierarchy and
        // returns Result.failure so no raw throwable ever reaches
        // the caller.
        //
        // CancellationException is ALWAYS re-thrown before any
        // other handler so cancellation is never swallowed and
        // converted into a Result.failure.
        // ──────────────────────────────────────────────────
        catch (e: CancellationException) {
            // Cancellation ends the call by throwing, so the Result is never produced.
            throw e
        }
        catch (e: ResponseException) {
            // A ResponseException comes from Ktor's response validation when the client has it on.
            // The helper builds the ApiError from it, and no log line is written here.
            return Result.failure<RetrievePurchaseOrderResponse>(
                apiErrorForResponseException(e, callTag, callName)
            )
        }
        catch (e: HttpRequestTimeoutException) {
            // This clause has to stay before the IOException catch, because Ktor's
            // HttpRequestTimeoutException is an IOException subtype and would otherwise be mapped
            // to ApiError.Network.
            SeldaroLogger.e(callTag, "$callName timed out: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        }
        catch (e: IOException) {
            // Connection-level failures become ApiError.Network with the code network_error, and
            // the message falls back to a fixed text when it is null.
            SeldaroLogger.e(callTag, "$callName I/O error: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        }
        catch (e: Throwable) {
            // The catch-all keeps the promise that no raw throwable leaves this method. It uses
            // the same network_error code with a different fallback message.
            SeldaroLogger.e(callTag, "$callName failed: ${e.message}", e)
            return Result.failure<RetrievePurchaseOrderResponse>(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    // Posts a purchase order and turns the response or any failure into a Result.
    override suspend fun createAsync(request: CreatePurchaseOrderRequest): Result<CreatePurchaseOrderResponse> {
        // Per-call idempotency key.
        val idempotencyKey = IdempotencyKey.fresh()


        // A local tag with the same text as TAG, used for logs and the error helpers.
        val tag = "PurchaseOrderNetwork"
        val operation = "create"

        // The value of the whole try/catch expression is the Result returned. Explicit returns
        // inside still exit the function directly.
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves createAsync with the
            // read failure unchanged.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            // A non-2xx response is mapped from its status and capped body before blankness is
            // considered.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank body on a 2xx becomes ApiError.Server("empty_response", ..., status), with
            // the arguments given in code, message, httpCode order.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }

            // This inner try is the last expression of the outer try, so its value becomes the
            // function's Result.
            try {
                // Non-nullable decode: a body of null or a missing required field gives
                // decode_error.
                val decoded = decoder.decodeFromString<CreatePurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (error: CancellationException) {
                // Keeps cancellation out of the decode_error mapping below.
                throw error
            } catch (error: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${error.message}", status)
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ResponseException) {
            // Delegates the mapping to the helper with this call's tag and operation name.
            Result.failure(
                apiErrorForResponseException(
                    error,
                    tag,
                    operation,
                )
            )
        } catch (error: HttpRequestTimeoutException) {
            // Placed ahead of the IOException clause, which would also match a timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
            Result.failure(ApiError.Timeout(message = error.message ?: "Request timed out", cause = error))
        } catch (error: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
            // Positional arguments: the code, then the message or its fallback, then the cause.
            Result.failure(ApiError.Network("network_error", error.message ?: "Network I/O error", error))
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
            // The last resort for anything not matched above, so the Result is always produced.
            Result.failure(ApiError.Network("network_error", error.message ?: "Network request failed", error))
        }
    }

    // Sends the update with a fresh idempotency key and maps every outcome to a Result.
    override suspend fun updateAsync(request: UpdatePurchaseOrderRequest): Result<UpdatePurchaseOrderResponse> {
        // updateAsync logs under the companion TAG rather than a local tag.
        val operation = "update"
        // Created before the try, so a failure here propagates instead of becoming a Result.
        val idKey = IdempotencyKey.fresh()

        // A local alias of decoder. Decoding goes through the same object.
        val json = decoder
        return try {
            // A POST to the shared path with the action "update".
            val response = seldaroClient
                .post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/inventory/purchase-order/", "update")
                    ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // A failed capped read leaves updateAsync at once through the non-local return inside
            // getOrElse.
            val raw = readCappedResponseBody(response, TAG, operation)
                .getOrElse { return Result.failure(it) }

            // A non-2xx response becomes the helper's ApiError and is logged with its code, even
            // when the body is blank.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }

            // A 2xx with an empty body gives empty_response, carrying statusCode as httpCode.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            }

            try {
                // A strict decode into the non-null type. Any decode exception becomes
                // decode_error below.
                val decoded = json.decodeFromString<UpdatePurchaseOrderResponse>(raw)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation during decoding propagates rather than becoming decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The helper receives TAG and the operation name for its own handling.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            // Named arguments, so their order here does not matter.
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            // Any other I/O failure is reported as a network error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            // Covers every remaining throwable, so no raw exception reaches the caller.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Network access for purchase orders. The delete call posts to the
     * purchase-order endpoint and maps every failure to a Result.
     */

    override suspend fun deleteAsync(request: DeletePurchaseOrderRequest): Result<DeletePurchaseOrderResponse> {
        // The key comes before the try, so an error while making it is not wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        // An alias of the decoder property.
        val json = decoder
        val tag = "PurchaseOrderNetwork"
        val operation = "delete"
        try {
            // The URL is set inside the builder rather than passed as an argument, and the request
            // is still a POST with the same headers and body.
            val response = seldaroClient.post {
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "delete"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Recorded before the body read so all later ApiErrors can carry it.
            val status = response.status.value
            // The body is read with a size cap; a failure while reading is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse {
                // A non-local return from deleteAsync with the read failure.
                return Result.failure(it)
            }
            // Status first: a 4xx or 5xx is mapped through apiErrorForErrorBody even if its body
            // is empty.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx whose body is blank is reported as empty_response, never as a success.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Every branch of this inner try returns explicitly, so control never falls through to
            // the outer catches except on an Error.
            try {
                val decoded = json.decodeFromString<DeletePurchaseOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                // Stops cancellation from being reported as decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the other handlers so the coroutine's cancellation is not
            // converted.
            throw e
        } catch (e: ResponseException) {
            // The ApiError for a validation-raised ResponseException comes entirely from the
            // helper.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Comes before the IOException clause so timeouts keep their own error type.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // Maps connection-level I/O failures to a network error.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // The fallback, used for anything not matched earlier.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Sends purchase orders over REST and turns each response, or any failure, into a Result.

    override suspend fun sendAsync(request: SendPurchaseOrderRequest): Result<SendPurchaseOrderResponse> {
        // A new key per sendAsync call, created outside the try.
        val idempotencyKey = IdempotencyKey.fresh()
        // A local alias of the decoder property.
        val json = decoder
        val tag = "PurchaseOrderNetwork"
        // This local named method holds the action "send". Inside the builder, this.method refers
        // to the request's HTTP method instead.
        val method = "send"
        try {
            // Inside the builder, the HTTP method is set explicitly and the URL is resolved with
            // the action "send".
            val response = seldaroClient.post {
                this.method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", "send"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once and reused for logging and for each ApiError httpCode.
            val statusCode = response.status.value
            // A failed body read is passed on as it is
            val responseText = response.readCappedResponseBody(tag, method).getOrElse { return Result.failure(it) }
            // The status check precedes the blank check, so a failing status is always reported
            // through apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseText))
            }
            // A blank body on a 2xx is reported as empty_response.
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    )
                )
            }
            // The try expression's value is the Result returned from sendAsync.
            return try {
                val decoded = json.decodeFromString<SendPurchaseOrderResponse>(responseText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown so a cancelled coroutine does not produce decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The failure's content comes from the shared helper, keyed by tag and method.
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            // The timeout failure carries the exception as its cause.
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            // Maps I/O failures to the network_error code.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            // The catch-all for anything else.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * An instance property used by receiveAsync, distinct from the companion TAG and LOG_TAG but
     * holding the same text.
     */
    private val tag = "PurchaseOrderNetwork"

    /**
     * The request may be null and is passed to setBody unchanged. The operation name doubles as
     * the endpoint action below.
     */
    override suspend fun receiveAsync(request: ReceivePurchaseOrderRequest?): Result<ReceivePurchaseOrderResponse> {
        val operation = "receive"
        // Created outside the try, so an exception here is not wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint action is the operation string, so renaming the operation would also
            // change the URL.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/purchase-order/", operation)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The extension form of the capped read, returning a Result of the body text.
            val bodyResult = response.readCappedResponseBody(tag, operation)
            // An early return from receiveAsync with the read failure.
            val text = bodyResult.getOrElse { return Result.failure(it) }
            // A non-2xx status becomes the helper's ApiError, which includes the capped body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // An empty 2xx body gives empty_response with the status.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The decode is an expression whose catch returns early, so decoded is always a
            // non-null response after it.
            val decoded = try {
                decoder.decodeFromString<ReceivePurchaseOrderResponse>(text)
            } catch (e: CancellationException) {
                // Rethrown so cancellation during decoding is not mapped to decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
            SeldaroLogger.d(tag, "$operation: success")
            // Reached only after the status, blank and decode checks have passed.
            Result.success(decoded)
        } catch (e: ResponseException) {
            // The extension form of the helper, given the instance tag and the operation.
            Result.failure(e.apiErrorForResponseException(tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any remaining throwable becomes ApiError.Network with a fallback message.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

  /**
   * Cancels a purchase order and returns a Result with the typed response or an ApiError. Only
   * cancellation is thrown.
   */
  override suspend fun cancelAsync(request: CancelPurchaseOrderRequest): Result<CancelPurchaseOrderResponse> {
    // Used for log lines and as the endpoint action.
    val methodName = "cancel"

    //  Server idempotency — new key per call
    val idempotencyKey: String = IdempotencyKey.fresh()


    try {
      // A local reference to the shared client.
      val client: HttpClient = seldaroClient

      // The shared path paired with the action "cancel".
      val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
        "/api/inventory/purchase-order/",
        methodName
      )

      // A JSON POST with the idempotency key and the request body.
      val httpResponse: HttpResponse = client.post(endpoint) {
        contentType(ContentType.Application.Json)
        //  Server idempotency — header travels on every call attempt
        header("Idempotency-Key", idempotencyKey)
        setBody(request)
      }

      //  Reads the response body with a size cap
      val statusCode = httpResponse.status.value
      // The capped read is logged under LOG_TAG, and a read failure leaves the function through
      // the lambda's non-local return.
      val bodyString = httpResponse.readCappedResponseBody(LOG_TAG, methodName).getOrElse {
        // A failed read is returned as-is.
        return Result.failure(it)
      }

      // A non-2xx status is mapped before the blank check, so even an empty error body goes
      // through apiErrorForErrorBody.
      if (!httpResponse.status.isSuccess()) {
        SeldaroLogger.e(LOG_TAG, "$methodName: HTTP error ($statusCode)")
        return Result.failure(apiErrorForErrorBody(statusCode, bodyString))
      }

      if (bodyString.isBlank()) {
        // blank-body-on-2xx → ApiError.Server("empty_response", ...).
        SeldaroLogger.e(LOG_TAG, "$methodName: blank response body")
        // For example, a 200 with an empty body yields Server(empty_response, httpCode = 200).
        return Result.failure(
          ApiError.Server(
            code = "empty_response",
            message = "Server returned empty response",
            httpCode = statusCode
          )
        )
      }

      // The inner try's value is returned directly.
      return try {
        // A non-nullable decode: a JSON null body ends in decode_error.
        val parsed: CancelPurchaseOrderResponse = decoder.decodeFromString<CancelPurchaseOrderResponse>(bodyString)
        SeldaroLogger.d(LOG_TAG, "$methodName: success")
        Result.success(parsed)
      } catch (e: CancellationException) {
        // Keeps cancellation during decoding from being mapped to decode_error.
        throw e
      } catch (e: Exception) {
        // A 2xx body that fails to decode is reported as ApiError.Server instead of throwing.
        SeldaroLogger.e(LOG_TAG, "$methodName: 2xx body failed to decode: ${e.message}", e)
        Result.failure(
          ApiError.Server(
            code = "decode_error",
            message = "Response could not be decoded: ${e.message}",
            httpCode = statusCode
          )
        )
      }

    } catch (e: CancellationException) {
      // The first outer catch, so cancellation is never converted into a failure Result.
      throw e
    } catch (e: ResponseException) {
      // The helper builds the ApiError from the exception, logging under LOG_TAG.
      return Result.failure(apiErrorForResponseException(e, LOG_TAG, methodName))
    } catch (e: HttpRequestTimeoutException) {
      // Request deadline elapsed -> ApiError.Timeout.
      val msg = e.message ?: "Request timed out"
      SeldaroLogger.e(LOG_TAG, "$methodName timed out: ${e.message}", e)
      // Caught before the IOException clause, which would otherwise also match a timeout.
      return Result.failure(ApiError.Timeout(message = msg, cause = e))
    } catch (e: IOException) {
      // Connection-level I/O failure -> ApiError.Network.
      val msg = e.message ?: "Network I/O error"
      SeldaroLogger.e(LOG_TAG, "$methodName I/O error: ${e.message}", e)
      // The message falls back to a fixed text when the exception has none.
      return Result.failure(ApiError.Network(code = "network_error", message = msg, cause = e))
    } catch (e: Throwable) {
      // Any other failure -> ApiError.Network.
      SeldaroLogger.e(LOG_TAG, "$methodName failed: ${e.message}", e)
      // The final fallback, so every path other than cancellation ends in a Result.
      return Result.failure(
        ApiError.Network(
          code = "network_error",
          message = e.message ?: "Network request failed",
          cause = e
        )
      )
    }
  }
}
