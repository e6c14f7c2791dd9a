/*
 * Sends every transfer-order operation as a JSON POST to a path under
 * /api/warehouse/transfer-order/ that SeldaroConfig builds, each request carrying an
 * Idempotency-Key header. Each of the eight operations has two forms. Callback methods read the
 * whole body and pass a decoded model, or null, to onResult. Async methods read the body through
 * readCappedResponseBody and return a Result whose failures are ApiError values. Both forms
 * rethrow coroutine cancellation rather than reporting it. The class declares no fields of its
 * own; it uses only seldaroClient and decoder, and shared() resolves instances from Koin.
 */
package com.seldaro.commerce.feature.inventory.transferOrder.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.transferOrder.network.CreateTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderDetailResponse
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.UpdateTransferOrderRequest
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
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.DeleteTransferOrderResponse
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrderRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.inventory.transferOrder.network.RetrieveTransferOrdersRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ShipTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.TransferOrdersResponse
import com.seldaro.core.feature.inventory.transferOrder.network.CancelTransferOrderRequest
import com.seldaro.core.feature.inventory.transferOrder.network.ReceiveTransferOrderRequest
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.json.Json
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException

/**
 * The callback and Async forms of an operation never call each other. Each repeats the full
 * request and response handling, so a change to one path has to be made again in its twin.
 */
internal class TransferOrderNetwork : BaseNetwork(), ITransferOrderNetwork {
    /**
     * All Async methods follow the same order: build the URL, POST with a fresh key, read the
     * capped body, check the status, check for a blank body, then decode. The status check comes
     * before the blank check, so a failed status wins. For example, a 409 with no body becomes
     * apiErrorForErrorBody(409, "") rather than empty_response.
     */
    override suspend fun shipAsync(request: ShipTransferOrderRequest): Result<TransferOrderResponse> {
        // The key is created before the try, so anything thrown by IdempotencyKey.fresh() leaves
        // this method as an exception instead of becoming a Result.failure. One key is made per
        // invocation and sent with that invocation's single request.
        val idempotencyKey = IdempotencyKey.fresh()
        // This is a local alias for the shared decoder. It is used for the 2xx body below.
        val json = decoder

        try {
            // The URL lookup is inside the try, so an exception from SeldaroConfig here reaches
            // the final Throwable clause and is reported as network_error.
            val response =
                seldaroClient.post(
                    SeldaroConfig.shared().getRestApiEndPointFor(
                        "/api/warehouse/transfer-order/",
                        "ship",
                    )
                ) {
                    contentType(ContentType.Application.Json)
                    setBody(request)
                    header("Idempotency-Key", idempotencyKey)
                }

            // On a non-2xx status the body is still read, through the same size-capped reader, so
            // that apiErrorForErrorBody can build the error from the server's own payload.
            if (!response.status.isSuccess()) {
                // getOrElse with return is a non-local return out of shipAsync. A failure to read
                // the body is handed back unchanged, it is not logged here, and it never reaches
                // the catch clauses below.
                val errorPayload = response.readCappedResponseBody(TAG, "ship")
                    .getOrElse { return Result.failure(it) }
                SeldaroLogger.e(TAG, "ship: HTTP error (${response.status.value})")
                // The status code and the raw error text are combined into one ApiError, so
                // callers see the server's reason rather than only the number.
                val apiError = apiErrorForErrorBody(response.status.value, errorPayload)
                return Result.failure(apiError)
            }

            // On the success path the body is read a second time with the same capped reader and
            // the same log labels.
            val bodyText = response.readCappedResponseBody(TAG, "ship")
                .getOrElse { return Result.failure(it) }

            // Blank means empty or whitespace only, such as "" or " \n". Such a body becomes a
            // Server error carrying the 2xx status instead of being decoded, which would throw.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "ship: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = response.status.value,
                    )
                )
            }

            // This inner try keeps decode failures apart from transport failures. A malformed 2xx
            // body becomes decode_error with the real status instead of falling through to the
            // outer network_error branch.
            return try {
                val decoded = json.decodeFromString(
                    TransferOrderResponse.serializer(),
                    bodyText
                )
                SeldaroLogger.d(TAG, "ship: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "ship: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = response.status.value,
                    )
                )
            }
        } catch (e: CancellationException) {
            // Rethrowing lets the caller's coroutine finish as cancelled instead of receiving a
            // Result.
            throw e
        } catch (e: ResponseException) {
            // ResponseException carries the HTTP response. apiErrorForResponseException turns it
            // into an ApiError, using TAG and "ship" as its labels, and nothing is logged in this
            // method for that case.
            return Result.failure(apiErrorForResponseException(e, TAG, "ship"))
        } catch (e: HttpRequestTimeoutException) {
            // This clause must stay ahead of the IOException clause. Ktor's
            // HttpRequestTimeoutException is an IOException subclass, so swapping the two would
            // report timeouts as network_error.
            SeldaroLogger.e(TAG, "ship timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become ApiError.Network. When the
            // exception has no message, a fixed text is used instead.
            SeldaroLogger.e(TAG, "ship I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // This is the catch-all. It shares the code network_error with the I/O clause, so only
            // the fallback message separates the two cases when the exception has no message of
            // its own.
            SeldaroLogger.e(TAG, "ship failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * This is the callback form of create. onResult gets the decoded detail, or null when the body
     * is blank, the status is non-2xx, the body is the JSON literal null, or any exception occurs.
     * Cancellation is rethrown without calling onResult.
     */
    override suspend fun create(
        request: CreateTransferOrderRequest,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        // The URL is built outside the try. If SeldaroConfig throws here, the exception reaches
        // the caller and onResult is never called.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "create")

        try {
            // Unlike in the Async methods, the key is created inside the try, so a failure here
            // ends as onResult(null).
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // bodyAsText reads the whole body with no size cap, unlike readCappedResponseBody in
            // the Async methods.
            val payload = response.bodyAsText()

            // Blankness is checked before the status. A 500 with an empty body is therefore logged
            // as a null payload, not as HTTP 500; either way onResult gets null.
            if (payload.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "create: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("TransferOrderNetwork", "create: success")

            // A non-2xx body is dropped here, so no error detail from the server reaches the
            // callback.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Because the target type is nullable, a body of exactly null decodes to null without
            // an exception. A malformed body throws and is handled by the catch below.
            onResult(decoder.decodeFromString<TransferOrderDetailResponse?>(payload))
        } catch (cause: Throwable) {
            // The single Throwable clause tests for cancellation first and rethrows it. This gives
            // the same behaviour as a separate CancellationException clause.
            if (cause is CancellationException) {
                throw cause
            }

            SeldaroLogger.e("TransferOrderNetwork", "create failed: ${cause.message}", cause)
            onResult(null)
        }
    }

    /**
     * This has the same structure and null cases as create. Only the path segment "update" and the
     * TransferOrderResponse result type differ.
     */
    override suspend fun update(
        request: UpdateTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")

        try {
            val idempotencyKey = IdempotencyKey.fresh()

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The whole body is read before the status is checked, so error responses are read in
            // full too.
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("TransferOrderNetwork", "update: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body of null yields onResult(null), just like a failure, so the callback cannot
            // tell the two apart.
            onResult(decoder.decodeFromString<TransferOrderResponse?>(payload))
        } catch (cause: Throwable) {
            if (cause is CancellationException) {
                throw cause
            }

            SeldaroLogger.e("TransferOrderNetwork", "update failed: ${cause.message}", cause)
            onResult(null)
        }
    }
    companion object {
        /**
         * get() resolves from the global Koin container, so Koin must already be started with a
         * TransferOrderNetwork definition, or this call throws. Whether repeated calls return the
         * same instance depends on that definition.
         */
        fun shared(): TransferOrderNetwork = KoinPlatform.getKoin().get()


        /**
         * Only shipAsync, list and ship read TAG. The other methods pass an equal literal string,
         * so changing TAG would not change their log tag.
         */
        private const val TAG = "TransferOrderNetwork"









    }

    /**
     * This has the same flow and null cases as create, posting to the "delete" segment and
     * decoding a DeleteTransferOrderResponse.
     */
    override suspend fun delete(request: DeleteTransferOrderRequest, onResult: (resp: DeleteTransferOrderResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "delete"
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // The URL is set inside the builder with url() rather than passed to post(), and the
            // method is set to the same POST explicitly. The request sent is the same as in the
            // other forms.
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // As in create, an empty or whitespace-only body ends with null before the status is
            // even read.
            if (text.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable target type means a literal null body reaches onResult as null without
            // an exception.
            val output: DeleteTransferOrderResponse? = decoder.decodeFromString<DeleteTransferOrderResponse?>(text)
            onResult(output)
        }catch (throwable: Throwable) {
            if(throwable is CancellationException){
                throw throwable
            }
            SeldaroLogger.e("TransferOrderNetwork", "delete failed: ${throwable.message}", throwable)
            onResult(null)
            return
        }
    }

    /**
     * The path segment is "get" while the method and its log messages say retrieve. The lookup is
     * still a POST with the request as its JSON body.
     */
    override suspend fun retrieve(request: RetrieveTransferOrderRequest, onResult: (resp: TransferOrderDetailResponse?) -> Unit) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "get"
        )
        try {
            val idemKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // Even this read operation sends a new Idempotency-Key, the same as the write
            // operations.
            val response = client.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("TransferOrderNetwork", "retrieve: success")
            // Non-2xx responses are reported only through the log. The callback receives null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("TransferOrderNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val output: TransferOrderDetailResponse? = decoder.decodeFromString<TransferOrderDetailResponse?>(text)
            onResult(output)
        }catch (throwable: Throwable) {
            if(throwable is CancellationException){
                throw throwable
            }
            SeldaroLogger.e("TransferOrderNetwork", "retrieve failed: ${throwable.message}", throwable)
            onResult(null)
            return
        }
    }

    // Posts transfer-order requests to the REST API, logs the outcome and passes the
    // decoded response (or null on any failure) to a callback.

    // ─── List ─────────────────────────────────────────────────────────────────────

    override suspend fun list(
        request: RetrieveTransferOrdersRequest,
        onResult: (TransferOrdersResponse?) -> Unit
    ) {
        // This has the same flow as create for the "list" segment, with the blank test written as
        // an isNotBlank branch. The order of checks is unchanged: blank first, then status.
        val urlStr = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "list"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(urlStr) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody<RetrieveTransferOrdersRequest>(request)
            }
            val responseBody: String = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "list: success")
                // The status check sits inside the non-blank branch, so a blank body is never
                // reported as an HTTP failure.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "list: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                onResult(
                    decoder.decodeFromString<TransferOrdersResponse?>(responseBody)
                )
            } else {
                SeldaroLogger.e(TAG, "list: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            // Here cancellation has its own clause ahead of Throwable, which is equivalent to the
            // type test used in create.
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "list failed: ${t.message}", t)
            onResult(null)
        }
    }

    // ─── Ship ─────────────────────────────────────────────────────────────────────

    override suspend fun ship(
        request: ShipTransferOrderRequest,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        // This posts to the same ship endpoint as shipAsync, but reads the body uncapped and
        // collapses every failure, including a non-2xx status, to a null callback.
        val urlStr = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/warehouse/transfer-order/", "ship"
        )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(urlStr) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The explicit type argument serializes the body as ShipTransferOrderRequest. This
                // is the same type the parameter already has.
                setBody<ShipTransferOrderRequest>(request)
            }
            val responseBody: String = response.bodyAsText()
            if (responseBody.isNotBlank()) {
                SeldaroLogger.d(TAG, "ship: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "ship: HTTP ${response.status.value}")
                    onResult(null)
                    return
                }
                onResult(
                    decoder.decodeFromString<TransferOrderResponse?>(responseBody)
                )
            } else {
                SeldaroLogger.e(TAG, "ship: null response or payload")
                onResult(null)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "ship failed: ${t.message}", t)
            onResult(null)
        }
    }


    /**
     * The request is nullable and goes straight into setBody. The path segment is "receive", while
     * the log label is receiveItems.
     */
    override suspend fun receiveItems(
        request: ReceiveTransferOrderRequest?,
        onResult: (TransferOrderDetailResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "receive"
            )

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            // A blank body ends the call with null before the status is read, as in every callback
            // method.
            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "receiveItems: null response or payload"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                "TransferOrderNetwork",
                "receiveItems: success"
            )

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "receiveItems: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            // The reply is decoded as a detail response, the same model create and retrieve
            // return.
            onResult(decoder.decodeFromString<TransferOrderDetailResponse?>(payload))
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "TransferOrderNetwork",
                "receiveItems failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }

    /**
     * The request is nullable here, while cancelAsync takes a non-null one. Otherwise this follows
     * the same flow and null cases as create.
     */
    override suspend fun cancel(
        request: CancelTransferOrderRequest?,
        onResult: (TransferOrderResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(
                "/api/warehouse/transfer-order/",
                "cancel"
            )

        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()

            if (payload.isBlank()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "cancel: null response or payload"
                )
                onResult(null)
                return
            }

            SeldaroLogger.d(
                "TransferOrderNetwork",
                "cancel: success"
            )

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "TransferOrderNetwork",
                    "cancel: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }

            // A literal null body or a decode failure both lead to onResult(null); the decode
            // failure goes through the catch below.
            onResult(decoder.decodeFromString<TransferOrderResponse?>(payload))
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            SeldaroLogger.e(
                "TransferOrderNetwork",
                "cancel failed: ${t.message}",
                t
            )
            onResult(null)
        }
    }

    /**
     * POSTs [request] to the transfer-order create endpoint with a fresh idempotency key and
     * decodes the created order from the reply.
     */
    override suspend fun createAsync(
        request: CreateTransferOrderRequest
    ): Result<TransferOrderDetailResponse> {
        // tag and action are local values. action is both the log label and the path segment
        // passed to SeldaroConfig, so renaming it changes the URL that is called.
        val tag = "TransferOrderNetwork"
        val action = "create"
        // The key is created outside the try, as in shipAsync, so an exception from it propagates
        // to the caller.
        val idempotencyKey = IdempotencyKey.fresh()

        // The explicit Json type shows that decoder is a kotlinx.serialization Json instance.
        val json: Json = decoder

        return try {
            val client = seldaroClient
            val endpoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", action)

            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is captured once and reused in every error built below, so each failure
            // carries the HTTP code of this response.
            val status = response.status.value
            // The capped reader is called with named arguments. If reading fails, the non-local
            // return hands that failure back unchanged.
            val bodyText: String = response.readCappedResponseBody(tag = tag, method = action)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                // Status is checked first, so for example a 404 with body "" becomes
                // apiErrorForErrorBody(404, "") rather than empty_response.
                return Result.failure(apiErrorForErrorBody(httpCode = status, body = bodyText))
            }

            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            // This inner return exits createAsync directly with the decode outcome, bypassing the
            // outer return try.
            return try {
                // Decoding into a non-null type means a body of exactly null throws and becomes
                // decode_error. The callback create would pass null instead.
                val result = json.decodeFromString<TransferOrderDetailResponse>(bodyText)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(result)
            } catch (decodeEx: CancellationException) {
                throw decodeEx
            } catch (decodeEx: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${decodeEx.message}", decodeEx)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeEx.message}", httpCode = status))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (status: io.ktor.client.plugins.ResponseException) {
            // Map a failed-response exception to an ApiError built from its response.
            Result.failure(apiErrorForResponseException(status, tag, action))
        } catch (timeout: io.ktor.client.plugins.HttpRequestTimeoutException) {
            // As in shipAsync, the timeout clause stays ahead of the IOException clause because
            // the timeout exception is an IOException.
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioEx: java.io.IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${ioEx.message}", ioEx)
            // The message falls back to "Network I/O error" when the exception carries none.
            Result.failure(ApiError.Network(code = "network_error", message = ioEx.message ?: "Network I/O error", cause = ioEx))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            // Anything not matched above becomes network_error, with its own fallback message.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Posts a transfer order update and maps the reply or failure to a Result.
    suspend fun updateAsync(request: UpdateTransferOrderRequest): Result<TransferOrderResponse> {
        // Without override this method is not part of ITransferOrderNetwork. It can only be
        // reached through the TransferOrderNetwork type, for example via shared().
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val operation = "update"
        return try {
            val client = seldaroClient
            // The segment "update" is written literally instead of using operation, so the URL and
            // the log label must be changed together by hand.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "update")
            val response: HttpResponse = client.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A read failure from the capped reader is returned as is, before the status is looked
            // at.
            val body = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                // The positional arguments follow the order code, message, httpCode, matching the
                // named form used in shipAsync.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This try is the last expression of the outer try, so its Result becomes the value
            // that return try hands back.
            try {
                val decoded = decoder.decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (decodeError: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${decodeError.message}", decodeError)
                // The decoder's message is folded into the ApiError text, and the 2xx status stays
                // in httpCode.
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${decodeError.message}", status))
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

    /**
     * TransferOrderNetwork - KMP Implementation
     *
     * Shared implementation for all native platforms.
     */

    // MARK: - Delete

    override suspend fun deleteAsync(
        request: DeleteTransferOrderRequest
    ): Result<DeleteTransferOrderResponse> {
        // This has the same flow as createAsync. The key is created outside the try, and json is
        // an alias of decoder.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransferOrderNetwork"
        val operation = "delete"
        return try {
            val client = seldaroClient
            // The endpoint lookup is inside the try, so a failure there is reported as
            // network_error.
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/warehouse/transfer-order/", "delete")
            val response: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped body is read in the same way as in the other Async methods, with tag and
            // operation as log labels.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // An empty body on a 2xx reply is an error here, even for a delete, because a
            // DeleteTransferOrderResponse is expected.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // Decoding into the non-null type means a literal null body becomes decode_error.
                val decoded = json.decodeFromString<DeleteTransferOrderResponse>(body)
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
            // The response-carrying exception is mapped by the shared helper, labelled with
            // "TransferOrderNetwork" and "delete".
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /* --- Retrieve ------------------------------------------------------- */

    // Posts the transfer-order request and maps the response, or any failure, to a Result.
    override suspend fun retrieveAsync(request: RetrieveTransferOrderRequest?): Result<TransferOrderDetailResponse> {
        // The request is nullable and the path segment is "get". The log labels use source and op
        // instead of tag and operation.
        val idem = IdempotencyKey.fresh()
        val source = "TransferOrderNetwork"
        val op = "retrieve"
        return try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "get")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)

            }
            val status = response.status.value
            // A failure while reading is returned at once, so neither the status nor the blank
            // check runs.
            val body = readCappedResponseBody(response, source, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(source, "$op: HTTP error ($status)")
                // Error bodies reach apiErrorForErrorBody even when they are blank.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(source, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The explicit serializer decodes into a non-null model, so a body of null becomes
                // decode_error. The callback retrieve would give null in that case.
                val decoded = decoder.decodeFromString(TransferOrderDetailResponse.Companion.serializer(), body)
                // also logs success only after the Result has been built, and leaves the value
                // unchanged.
                Result.success(decoded).also { SeldaroLogger.d(source, "$op: success") }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(source, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) { throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(source, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(source, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * This has the same flow as createAsync for the "list" segment, decoding a
     * TransferOrdersResponse.
     */
    override suspend fun listAsync(
        request: RetrieveTransferOrdersRequest
    ): Result<TransferOrdersResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransferOrderNetwork"
        val operation = "list"
        return try {
            // The URL is computed inline as the post argument, inside the try, so a lookup failure
            // becomes network_error.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "list")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx list body is reported as empty_response instead of as an empty list.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<TransferOrdersResponse>(body)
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
            // No log line is written here. Any logging for this case is left to
            // apiErrorForResponseException.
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

    /**
     * Mark items as "received" in the warehouse system
     */
    override suspend fun receiveItemsAsync(
        request: ReceiveTransferOrderRequest?,
    ): Result<TransferOrderDetailResponse> {
        // The log label is "receiveItems" while the path segment below is "receive"; they are
        // separate literals.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "TransferOrderNetwork"
        val op = "receiveItems"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "receive")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // A nullable request is passed to setBody unchanged. No local check rejects null
                // before sending.
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Status is checked before blankness, as in every Async method.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // The reply is decoded into the same detail model the callback receiveItems uses,
                // but into a non-null type.
                val decoded = decoder.decodeFromString<TransferOrderDetailResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // A timeout is reported as ApiError.Timeout with the original exception kept as its
            // cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Ktor implementation of [ITransferOrderNetwork] for `/api/warehouse/transfer-order/…`.
     * The request is sent as JSON; the response is decoded with [decoder] into the SDK core
     * [TransferOrderResponse] model.
     */

    // ── Lifecycle ──

    override suspend fun cancelAsync(request: CancelTransferOrderRequest): Result<TransferOrderResponse> {
        // This has the same flow as createAsync, but each catch clause returns explicitly instead
        // of using return try. The outcomes are the same.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "TransferOrderNetwork"
        val operation = "cancel"
        // A plain try is used, so every path out of it, including the decode branch below, needs
        // its own return.
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/warehouse/transfer-order/", "cancel")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The capped reader's failure leaves cancelAsync through the non-local return without
            // passing any catch clause.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The decode outcome is returned from inside the outer try. Its own cancellation
            // clause keeps cancellation from being turned into decode_error.
            return try {
                val decoded = json.decodeFromString<TransferOrderResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Each outer clause returns its own Result, because a try used as a statement yields
            // no value.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // This is the last-resort mapping, the same as in the other Async methods:
            // network_error with a fallback message.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
