/*
 * Exposes a digital-product and digital-delivery REST API in two forms: callback methods that
 * launch work on a private coroutine scope and pass onResult to helper calls, and suspend Async
 * methods that each perform one request and return a Result. Every Async method generates a fresh
 * Idempotency-Key and POSTs the request as JSON to an endpoint that SeldaroConfig builds under
 * /api/digital. It then reads the response body with a size cap and checks status, blank body and
 * decoding, in that order. Failures become ApiError values, while coroutine cancellation is
 * rethrown. The shared state is the json instance, the scope, and the client and config
 * singletons.
 */
package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.digital.network.CreateDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DeliverDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalDeliveryListResponse
import com.seldaro.core.feature.digital.network.DigitalDeliveryResponse
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.feature.digital.network.RecordDownloadRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalDeliveriesRequest
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalDeliveryRequest
import com.seldaro.core.feature.digital.network.RetrieveDigitalProductRequest
import com.seldaro.core.feature.digital.network.UpdateDigitalProductRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import com.seldaro.core.network.rest.seldaroClient
import org.koin.mp.KoinPlatform
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.decodeFromString

/**
 * Instances are normally obtained through shared(), which only works once the class is registered
 * in the root Koin scope. The Async methods keep all per-call values in locals, so concurrent
 * calls share no mutable fields of this class.
 */
class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {

    companion object {
        /**
         * Log tag for the scope's exception handler, createAsync and deleteAsync. The other Async
         * methods repeat the same text in a local variable, so renaming this constant does not
         * change their log tag.
         */
        private const val TAG = "DigitalProductCommerceNetwork"

        /** Resolves the instance registered in the root Koin scope. */
        fun shared(): DigitalProductCommerceNetwork =
            SeldaroKoin.koin.get<DigitalProductCommerceNetwork>()

        /**
         * Base path used only by deliverAsync. Every other Async method passes the same
         * "/api/digital" literal, so a change here moves just the deliver endpoint.
         */
        private const val DIGITAL_PRODUCT_ENDPOINT = "/api/digital"

    }

    // Shared JSON instance
    val json: Json = AppJson.json

    /**
     * One scope serves all callback methods. SupervisorJob keeps a failure in one launched call
     * from cancelling the scope or its other calls. Dispatchers.Default runs the work off the
     * caller's thread, and the handler logs exceptions that escape a launched block under TAG.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    // region [ Digital Product Lifecycle ]

    override fun create(request: CreateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) {
        // The call runs inside the coroutine; anything it throws past its own catch is only
        // logged by the scope's handler.
        scope.launch { createDigitalProduct(onResult, this@DigitalProductCommerceNetwork, request) }
    }

    /**
     * Returns as soon as the coroutine is launched. The request and the onResult call happen
     * later, inside runRetrieve, starting on a Dispatchers.Default thread.
     */
    override fun retrieve(request: RetrieveDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) {
        scope.launch { runRetrieve(request, onResult) }
    }

    /**
     * Same fire-and-forget shape as retrieve: no Job is returned, so a caller cannot cancel or
     * await the launched work.
     */
    override fun retrieveAll(request: RetrieveAllDigitalProductsRequest, onResult: (DigitalProductListResponse?) -> Unit) {
        scope.launch { runRetrieveAll(request, onResult) }
    }

    override fun update(request: UpdateDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) {
        // Unlike the other callback methods, the work here is an object built from onResult, this
        // instance and the request, run through execute inside the coroutine.
        scope.launch { DigitalProductUpdateCall(onResult, this@DigitalProductCommerceNetwork, request).execute() }
    }

    override fun delete(request: DeleteDigitalProductRequest, onResult: (DigitalProductResponse?) -> Unit) {
        // Passes this instance to the helper together with onResult and the request, in the same
        // argument order as create.
        scope.launch { deleteDigitalProduct(onResult, this@DigitalProductCommerceNetwork, request) }
    }

    // endregion

    // region [ Digital Delivery ]

    override fun deliver(request: DeliverDigitalProductRequest, onResult: (DigitalDeliveryResponse?) -> Unit) {
        // Delivery callbacks follow the product ones: each launches on the shared scope and
        // returns immediately.
        scope.launch { runDeliver(request, onResult) }
    }

    override fun retrieveDelivery(request: RetrieveDigitalDeliveryRequest, onResult: (DigitalDeliveryResponse?) -> Unit) {
        scope.launch { performRetrieveDelivery(request, onResult) }
    }

    override fun retrieveAllDeliveries(request: RetrieveAllDigitalDeliveriesRequest, onResult: (DigitalDeliveryListResponse?) -> Unit) {
        scope.launch { performRetrieveAllDeliveries(request, onResult) }
    }

    override fun recordDownload(request: RecordDownloadRequest, onResult: (DigitalDeliveryResponse?) -> Unit) {
        scope.launch { runRecordDownload(request, onResult) }
    }

    // endregion

    /** POST /api/digital/create — create a digital product with an auto-generated Idempotency-Key. */
    override suspend fun createAsync(request: CreateDigitalProductRequest): Result<DigitalProductResponse> {
        // Generated before the try, so the key is fixed for this call. A second call to
        // createAsync obtains its own key from fresh().
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "create"
        return try {
            val client = seldaroClient
            // The endpoint combines the configured REST base with the "/api/digital" path and the
            // "/create" name. How the parts are joined is up to SeldaroConfig.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/create")
            // setBody receives a typed value and the content type is set to JSON, so the client's
            // content negotiation is what turns the request object into the JSON body.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured once, before the body is read. The same integer then feeds
            // the error log, apiErrorForErrorBody and the httpCode of the ApiError.Server values
            // below.
            val status = response.status.value
            // Body is read with a size cap; a failed read is returned as-is.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // The body is read before this check so that an error response still hands its text to
            // apiErrorForErrorBody. For example, a 409 with a JSON error body returns
            // apiErrorForErrorBody(409, thatBody) without any attempt to decode a
            // DigitalProductResponse.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Runs only for 2xx statuses. A body of only whitespace also counts as blank. So a
            // 204, or a 200 whose body is "  ", yields ApiError.Server with code empty_response
            // and httpCode 204 or 200, not a decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try is the last expression of the outer try, so its Result is what
            // createAsync returns on the success path and on a decode failure.
            try {
                val decoded = json.decodeFromString<DigitalProductResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // decodeFromString does not suspend, but this clause keeps any cancellation seen
                // here out of the generic Exception branch below.
                throw e
            } catch (e: Exception) {
                // Only the exception message is logged, not the malformed body. The same message
                // is embedded in the ApiError: a truncated body gives "Response could not be
                // decoded: " followed by the serializer's text.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is caught first so the broad Throwable clause at the end cannot turn it
            // into a network_error Result. Rethrowing lets the calling coroutine finish
            // cancelling.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client raises ResponseException for error statuses. The explicit
            // isSuccess check above handles statuses that the client returns normally.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the broader IOException and Throwable clauses. A null exception
            // message falls back to "Request timed out".
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures during the request map to ApiError.Network with code
            // network_error, and the exception is kept as cause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Catches Throwable, so Errors end here as well as exceptions. This branch shares the
            // network_error code with the I/O branch and differs only in its fallback message, so
            // callers cannot tell the two apart by code.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Posts [request] on the shared client, reads the capped body, requires a 2xx and decodes it.
     * Any non-2xx or transport failure becomes a typed failure.
     */
    override suspend fun retrieveAsync(request: RetrieveDigitalProductRequest): Result<DigitalProductResponse> {
        // Same flow as createAsync, against "/retrieve". A retrieve still carries a fresh
        // Idempotency-Key, as every Async method here does.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val operation = "retrieve"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/retrieve")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // getOrElse with return exits retrieveAsync directly with the read failure. Because it
            // is a normal return and not a throw, it bypasses the status and decode checks and the
            // outer catch clauses.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                    ),
                )
            }
            // Cancellation is rethrown so structured concurrency is kept.
            val decoded = try {
                // Here the try is an expression. A clean decode yields the value, and the catch
                // returns early, so the success log and Result below run only after decoding
                // succeeded.
                json.decodeFromString<DigitalProductResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpStatus,
                    ),
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx responses raised by the client are mapped by the shared typed mapper.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

    /**
     * REST client for the digital-product catalogue: retrieves all published
     * digital products from the `/api/digital/retrieve_all` endpoint.
     *
     * Transport comes from [seldaroClient], the shared HttpClient instance.
     */

    override suspend fun retrieveAllAsync(
        request: RetrieveAllDigitalProductsRequest,
    ): Result<DigitalProductListResponse> {
        val tag = "DigitalProductCommerceNetwork"
        val action = "retrieveAll"
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // Unlike createAsync, the URL goes straight to post(url) and no method is set in the
            // block; the request is still a POST.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/digital",
                    "/retrieve_all",
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // Size-capped body read; a failed read is returned as is.
            val bodyText =
                readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            if (bodyText.isBlank()) {
                // A blank 2xx body is reported as an empty response rather
                // than as a decode error.
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            // Cancellation is filtered inside the single Exception catch below rather than by its
            // own clause. The effect matches the other methods.
            try {
                val decoded = json.decodeFromString<DigitalProductListResponse>(bodyText)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (cause: Exception) {
                // Malformed 2xx body: reported as a Server error with a
                // synthesized code. Only the exception is logged, never the
                // raw body.
                if (cause is CancellationException) throw cause
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", statusCode))
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (responseException: ResponseException) {
            // Mapped to an ApiError by `apiErrorForResponseException`.
            Result.failure(apiErrorForResponseException(responseException, tag, action))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", cause = timeout))
        } catch (ioFailure: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${ioFailure.message}", ioFailure)
            Result.failure(ApiError.Network("network_error", ioFailure.message ?: "Network I/O error", cause = ioFailure))
        } catch (networkFailure: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${networkFailure.message}", networkFailure)
            Result.failure(ApiError.Network("network_error", networkFailure.message ?: "Network request failed", cause = networkFailure))
        }
    }

    // REST -------------------------------------------------------------------------------------
    override suspend fun updateAsync(request: UpdateDigitalProductRequest): Result<DigitalProductResponse> {
        // One key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val op = "update"
        // Starts at 0 and is overwritten once a response arrives. Only code inside the try reads
        // it, after that assignment, so every error Result built here carries the real status.
        var status = 0
        return try {
            val client = seldaroClient
            val path = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/digital", "/update")
            // The explicit HttpResponse type changes nothing at runtime. post(path) with a
            // configuration block sends the JSON body and the key header.
            val response: HttpResponse = client.post(path) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            status = response.status.value

            // Capped read before any decoding; a failed read is returned as is.
            val raw = response.readCappedResponseBody(tag, op)
                .onFailure { return Result.failure(it) }.getOrThrow()

            // The getOrThrow above never throws: onFailure has already returned on a failed read,
            // so raw always holds the read text by the time this line runs.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // 2xx with a blank body is reported as a failure naming the cause rather than as a decode error.
            if (raw.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                // The success log is attached with also, so it fires only after decodeFromString
                // returns without throwing.
                Result.success(json.decodeFromString<DigitalProductResponse>(raw))
                    .also { SeldaroLogger.d(tag, "$op: success") }
            } catch (e: CancellationException) {
                throw e  // never swallow coroutine cancellation
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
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
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Runs the same checks as the other Async methods. The difference is that transport errors are
     * caught by runCatching and sorted in onFailure, not in catch clauses.
     */
    override suspend fun deleteAsync(request: DeleteDigitalProductRequest): Result<DigitalProductResponse> {
        val key = IdempotencyKey.fresh()
        // runCatching is inline, so the return statements inside the block leave deleteAsync
        // directly. Read, status, blank-body and decode failures therefore never reach onFailure.
        return runCatching {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delete")
            val httpResponse: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = httpResponse.status.value
            // Uses TAG and a literal "delete" as the operation name, rather than local variables.
            val body = httpResponse.readCappedResponseBody(TAG, "delete").getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes with an explicit serializer. The decoded value becomes runCatching's
                // success value, which onFailure passes through unchanged.
                json.decodeFromString(DigitalProductResponse.serializer(), body).also {
                    SeldaroLogger.d(TAG, "delete: success")
                }
            } catch (ce: CancellationException) {
                // runCatching catches Throwable, so it also captures this rethrown cancellation.
                // The when in onFailure rethrows it a second time so that it propagates.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        }.onFailure { err ->
            // Transport failures become ApiError results; cancellation is rethrown.
            when (err) {
                is CancellationException -> throw err
                is ResponseException -> return Result.failure(
                    apiErrorForResponseException(err, TAG, "delete")
                )
                is HttpRequestTimeoutException -> {
                    // Every branch of this when returns from deleteAsync, so the Result produced
                    // by onFailure reaches the caller only when the block succeeded. For example,
                    // a request timeout during post ends here as ApiError.Timeout.
                    SeldaroLogger.e(TAG, "delete timed out: ${err.message}", err)
                    return Result.failure(
                        ApiError.Timeout(message = err.message ?: "Request timed out", cause = err)
                    )
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "delete I/O error: ${err.message}", err)
                    return Result.failure(
                        ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err)
                    )
                }
                else -> {
                    // Anything else becomes network_error, including Errors, since runCatching
                    // catches Throwable.
                    SeldaroLogger.e(TAG, "delete failed: ${err.message}", err)
                    return Result.failure(
                        ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err)
                    )
                }
            }
        }
    }

    /**
     * The only Async method that builds its path from DIGITAL_PRODUCT_ENDPOINT; the name passed
     * with it is "/deliver".
     */
    override suspend fun deliverAsync(request: DeliverDigitalProductRequest): Result<DigitalDeliveryResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val operation = "deliver"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(DIGITAL_PRODUCT_ENDPOINT, "/deliver"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Decodes DigitalDeliveryResponse, the same type that retrieveDeliveryAsync and
                // recordDownloadAsync return.
                val decoded = json.decodeFromString<DigitalDeliveryResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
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

    /**
     * Retrieves the delivery payload for a digital product.
     *
     * POSTs [RetrieveDigitalDeliveryRequest] to the delivery endpoint with a fresh idempotency
     * key, decodes [DigitalDeliveryResponse] from the response body, and maps any HTTP or network
     * failure to a typed [com.seldaro.core.error.ApiError].
     *
     * @param request The delivery retrieval request.
     * @return A [Result] wrapping the [DigitalDeliveryResponse] on success, or an error on failure.
     */
    suspend override fun retrieveDeliveryAsync(
        request: RetrieveDigitalDeliveryRequest,
    ): Result<DigitalDeliveryResponse> {
        val generatedKey = IdempotencyKey.fresh()
        val logTag = "DigitalProductCommerceNetwork"
        val operationName = "retrieveDelivery"

        return try {
            val client = seldaroClient
            val config = SeldaroConfig.shared()
            // Named arguments api and name make the two parts explicit. The path is
            // "/delivery/retrieve" under "/api/digital".
            val endpoint =
                config.getRestApiEndPointFor(
                    api = "/api/digital",
                    name = "/delivery/retrieve",
                )

            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", generatedKey)
                    setBody(request)
                }

            val statusCode = response.status.value
            // Reads through the extension form. The failure check below is spelled out with
            // exceptionOrNull, but it makes the same early return as getOrElse.
            val bodyResult = response.readCappedResponseBody(logTag, operationName)
            // A failed body read is passed through unchanged
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                return Result.failure(bodyError)
            }
            // getOrThrow cannot throw here, since a failed read has already returned above.
            val responseBody = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operationName: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, responseBody),
                )
            }

            if (responseBody.isBlank()) {
                SeldaroLogger.e(logTag, "$operationName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        httpCode = statusCode,
                        message = "Server returned empty response",
                        code = "empty_response",
                    ),
                )
            }

            try {
                val delivery = json.decodeFromString<DigitalDeliveryResponse>(responseBody)
                SeldaroLogger.d(logTag, "$operationName: success")
                // This method returns from inside the try on every path, so the value of the outer
                // try expression is never used.
                return Result.success(delivery)
            } catch (ce: kotlin.coroutines.cancellation.CancellationException) {
                // kotlin.coroutines.cancellation.CancellationException is a type alias for
                // java.util.concurrent.CancellationException on the JVM. These clauses therefore
                // match the same type as the imported name used elsewhere.
                throw ce
            } catch (decodeErr: Exception) {
                SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                return Result.failure(
                    ApiError.Server(
                        httpCode = statusCode,
                        message = "Response could not be decoded: ${decodeErr.message}",
                        code = "decode_error",
                    ),
                )
            }
        } catch (ce: kotlin.coroutines.cancellation.CancellationException) {
            throw ce
        } catch (responseException: ResponseException) {
            // Extension-call form of the shared mapper, with named tag and method arguments.
            return Result.failure(
                responseException.apiErrorForResponseException(
                    tag = logTag,
                    method = operationName,
                ),
            )
        } catch (ex: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operationName timed out: ${ex.message}", ex)
            return Result.failure(ApiError.Timeout(message = ex.message ?: "Request timed out", cause = ex))
        } catch (ex: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${ex.message}", ex)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = ex.message ?: "Network I/O error",
                    cause = ex,
                ),
            )
        } catch (error: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${error.message}", error)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = error.message ?: "Network request failed",
                    cause = error,
                ),
            )
        }
    }

    override suspend fun retrieveAllDeliveriesAsync(
        request: RetrieveAllDigitalDeliveriesRequest,
    ): Result<DigitalDeliveryListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val operation = "retrieveAllDeliveries"
        return try {
            val client = seldaroClient
            // Path "/delivery/retrieve_all". Listing is still a POST with a JSON body, not a GET.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/retrieve_all")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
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
            try {
                // A 200 whose body is valid JSON but does not match the list type lands in the
                // decode_error branch with httpCode 200.
                val decoded = json.decodeFromString<DigitalDeliveryListResponse>(body)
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
     * Network for digital product delivery.
     */

    override suspend fun recordDownloadAsync(request: RecordDownloadRequest): Result<DigitalDeliveryResponse> {
        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "DigitalProductCommerceNetwork"
        val op = "recordDownload"
        return try {
            val client = seldaroClient
            // Posts to "/delivery/download" and decodes a DigitalDeliveryResponse, the same shape
            // that deliverAsync returns.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delivery/download")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read returns here before the status is checked. A read failure on an
            // error response therefore surfaces as the read's own failure, not through
            // apiErrorForErrorBody.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                // Example: status 201 with an empty body gives ApiError.Server with code
                // empty_response and httpCode 201.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<DigitalDeliveryResponse>(body)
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
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Final fallback. Together with the clauses above it, every exception raised inside
            // the try ends as a failed Result, except cancellation.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
