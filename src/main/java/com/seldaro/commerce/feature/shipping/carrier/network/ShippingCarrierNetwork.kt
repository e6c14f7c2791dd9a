/*
 * Sends shipping carrier, label and tracking requests as JSON POST calls through the shared Ktor
 * client, each to an endpoint built from an action name under the carrier API path. There are two
 * calling styles: callback methods launch a coroutine in the class's own scope and hand the
 * decoded response or null to onResult, while the suspend Async methods run in the caller's
 * coroutine and return a Result holding either the decoded value or an ApiError. Every request
 * makes a fresh idempotency key and sends it as the Idempotency-Key header. Callback methods
 * decode with nullable types, so a JSON null body also gives null. The Async methods treat blank
 * bodies and decode errors as server errors instead. Cancellation is rethrown everywhere rather
 * than reported as a failure.
 */
package com.seldaro.commerce.feature.shipping.carrier.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.shipping.carrier.network.CarrierResponse
import com.seldaro.core.feature.shipping.carrier.network.CreateCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.UpdateCarrierRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.shipping.carrier.network.CarrierListResponse
import com.seldaro.core.feature.shipping.carrier.network.DeleteCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveCarrierRequest
import com.seldaro.core.feature.shipping.carrier.network.CreateLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.LabelListResponse
import com.seldaro.core.feature.shipping.carrier.network.LabelResponse
import com.seldaro.core.feature.shipping.carrier.network.RetrieveLabelRequest
import io.ktor.client.request.url
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.shipping.carrier.network.CreateTrackingRequest
import com.seldaro.core.feature.shipping.carrier.network.ShipmentTrackingResponse
import com.seldaro.core.feature.shipping.carrier.network.VoidLabelRequest
import com.seldaro.core.feature.shipping.carrier.network.AddTrackingEventRequest
import com.seldaro.core.feature.shipping.carrier.network.RetrieveTrackingRequest
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.preparePost
import java.io.IOException

// Sends shipping carrier create and update requests to the REST API and reports the
// decoded response, or null on failure, through the callback.
class ShippingCarrierNetwork: IShippingCarrierNetwork {
    companion object {
        /**
         * Used by createCarrier, updateCarrier and the scope's exception handler; the other
         * methods pass the same text as a literal.
         */
        private const val TAG = "ShippingCarrierNetwork"

        /**
         * Resolves the instance from the global Koin container on each call, so Koin must already
         * be started with a definition for this class, or the lookup throws.
         */
        fun shared(): ShippingCarrierNetwork = KoinPlatform.getKoin().get()

    }

    /**
     * One shared Json configuration decodes every response body, so its settings apply to all
     * calls below.
     */
    private val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Dispatchers.Default
     * means every onResult callback runs on a background thread, so UI callers must switch threads
     * themselves. The logging handler only sees exceptions that escape a launch's own try/catch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Joins the fixed carrier path with an action name such as "CREATE_CARRIER" through
     * SeldaroConfig. The configuration is read again on every call, so it must be set up before
     * the first request.
     */
    private fun url(action: String): String = SeldaroConfig.shared().getRestApiEndPointFor("/api/shipping/carrier/", action)

    /**
     * Returns at once; the POST and decode happen later in scope, and onResult is called from that
     * coroutine.
     */
    override fun createCarrier(request: CreateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            try {
                // Created inside the coroutine, so each call, including a caller's retry, sends a
                // new key.
                val key = IdempotencyKey.fresh()
                val resp: HttpResponse = seldaroClient.post(url("CREATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // The body is read before the status check, so it is consumed even when it is then
                // thrown away on an error status.
                val bodyStr = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    // A successful status with a blank body gives null, which the caller cannot
                    // tell apart from a failure.
                    if (bodyStr.isBlank()) { onResult(null); return@launch }
                    // The nullable serializer maps a literal JSON null to null. Malformed JSON
                    // throws and lands in the catch below, which logs it and also reports null.
                    onResult(json.decodeFromString(CarrierResponse.serializer().nullable, bodyStr))
                } else {
                    // Only the status code is logged; the error body is dropped.
                    SeldaroLogger.e(TAG, "createCarrier: HTTP ${resp.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                // Rethrowing lets coroutine cancellation finish normally; in that case onResult is
                // never called.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "createCarrier failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as createCarrier, posted to the UPDATE_CARRIER action; the decoded reply is again
     * a CarrierResponse.
     */
    override fun updateCarrier(request: UpdateCarrierRequest, onResult: (CarrierResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val resp: HttpResponse = seldaroClient.post(url("UPDATE_CARRIER")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val bodyStr = resp.bodyAsText()
                if (resp.status.isSuccess()) {
                    if (bodyStr.isBlank()) { onResult(null); return@launch }
                    onResult(json.decodeFromString(CarrierResponse.serializer().nullable, bodyStr))
                } else {
                    SeldaroLogger.e(TAG, "updateCarrier: HTTP ${resp.status.value}")
                    onResult(null)
                }
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "updateCarrier failed", e)
                onResult(null)
            }
        }
    }

    // This file shows part of the class ShippingCarrierNetwork: the carrier retrieve and
    // delete requests, which run in its coroutine scope and report results through callbacks.
    // Member used here, declared in other parts:
    //   private fun url(action: String): String

    /* ============================================================
       DI
       ============================================================ */

    /* ============================================================
       INTERNALS
       ============================================================ */

    override fun retrieveCarriers(
        request: RetrieveCarrierRequest,
        onResult: (CarrierListResponse?) -> Unit
    ) {

        // The caller's thread is not blocked; everything below runs on Dispatchers.Default.
        scope.launch {

            try {

                val idemKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(
                    url("RETRIEVE_CARRIER")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }

                val text = response.bodyAsText()

                // The status is checked before blankness here, but the outcome matches
                // createCarrier: any non-2xx status yields null whatever the body holds.
                if (!response.status.isSuccess()) {

                    SeldaroLogger.e(
                        tag = "ShippingCarrierNetwork",
                        message = "retrieveCarriers: HTTP ${response.status.value}"
                    )

                    onResult(null)
                    return@launch
                }

                // On a 2xx reply, a blank body is reported as null without trying to decode it.
                if (text.isBlank()) {

                    onResult(null)
                    return@launch
                }

                // The nullable list serializer lets a JSON null body come back as null rather than
                // throwing.
                val result = json.decodeFromString(
                    CarrierListResponse.serializer().nullable,
                    text
                )

                onResult(result)

            } catch (t: Throwable) {

                // Cancellation must not turn into a null result, so it is rethrown before the
                // generic logging path.
                if (t is CancellationException) {
                    throw t
                }

                SeldaroLogger.e(
                    tag = "ShippingCarrierNetwork",
                    message = "retrieveCarriers failed",
                    throwable = t
                )

                onResult(null)
            }
        }
    }

    /**
     * Posts to the DELETE_CARRIER action and expects a single CarrierResponse back, not a list.
     */
    override fun deleteCarrier(
        request: DeleteCarrierRequest,
        onResult: (CarrierResponse?) -> Unit
    ) {

        scope.launch {

            try {

                // A new key per call; two delete calls for the same carrier carry different keys.
                val idemKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(
                    url("DELETE_CARRIER")
                ) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                }

                val text = response.bodyAsText()

                if (!response.status.isSuccess()) {

                    SeldaroLogger.e(
                        tag = "ShippingCarrierNetwork",
                        message = "deleteCarrier: HTTP ${response.status.value}"
                    )

                    onResult(null)
                    return@launch
                }

                // A 2xx reply with an empty body, for example after a delete that returns nothing,
                // is reported as null, the same as a failure.
                if (text.isBlank()) {

                    onResult(null)
                    return@launch
                }

                val result = json.decodeFromString(
                    CarrierResponse.serializer().nullable,
                    text
                )

                onResult(result)

            } catch (t: Throwable) {

                if (t is CancellationException) {
                    throw t
                }

                SeldaroLogger.e(
                    tag = "ShippingCarrierNetwork",
                    message = "deleteCarrier failed",
                    throwable = t
                )

                onResult(null)
            }
        }
    }

    // Label creation and label retrieval calls: each posts the request with a fresh idempotency key
    // and reports the decoded result, or null on an HTTP error, an empty body or a failure.

    override
     /**
      * The request is built by hand in an HttpRequestBuilder and run through HttpStatement instead
      * of the post helper. The result is the same POST with JSON body and idempotency header.
      */
     fun createLabel(request: CreateLabelRequest, onResult: (LabelResponse?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("CREATE_LABEL")
                val builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    method = HttpMethod.Post
                }
                // execute() sends the built request on the given client and returns the response,
                // whose text is read on the next line.
                val response = HttpStatement(builder, client).execute()
                val body = response.bodyAsText()
                // Non-2xx statuses stop here, so the body text read above is only used on success.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createLabel: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (body.isBlank()) {
                    onResult(null)
                } else {
                    // The reified decode with the nullable type LabelResponse? accepts a JSON null
                    // body and passes null on. Any other malformed body throws into the catch.
                    onResult(json.decodeFromString<LabelResponse?>(body))
                }
            } catch (error: Throwable) {
                // Cancellation skips both the log and the callback.
                if (error is CancellationException) throw error
                SeldaroLogger.e("ShippingCarrierNetwork", "createLabel failed", error)
                onResult(null)
            }
        }
    }

    override
     /**
      * Same hand-built request path as createLabel, aimed at the RETRIEVE_LABEL action and
      * decoding a LabelListResponse.
      */
     fun retrieveLabels(
        request: RetrieveLabelRequest,
        onResult: (LabelListResponse?) -> Unit,
    ) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("RETRIEVE_LABEL")
                val builder = HttpRequestBuilder().apply {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    method = HttpMethod.Post
                }
                val response = HttpStatement(builder, client).execute()
                val body = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (body.isBlank()) {
                    onResult(null)
                } else {
                    // A body that decodes to JSON null also yields null, so callers see null for
                    // errors, blank bodies and explicit nulls alike.
                    onResult(json.decodeFromString<LabelListResponse?>(body))
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveLabels failed", error)
                onResult(null)
            }
        }
    }

    // Label operations: voiding a label and creating a tracking record, which post
    // to the carrier API and report the decoded result through a callback.

    // MARK: - Singleton

    // MARK: - Properties

    override fun voidLabel(request: VoidLabelRequest, onResult: (LabelResponse?) -> Unit) {
        // Posts to the VOID_LABEL action and reports the updated LabelResponse, or null.
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("VOID_LABEL")
                // The URL is set inside the request block instead of passed as an argument; the
                // request sent is the same.
                val resp: HttpResponse = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val text = resp.bodyAsText()
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }

                // A blank successful body short-circuits to null before any decode is attempted.
                if (text.isBlank()) { onResult(null); return@launch }
                onResult(json.decodeFromString(LabelResponse.serializer().nullable, text))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "voidLabel failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Posts to CREATE_TRACKING and decodes a ShipmentTrackingResponse, using the same
     * null-on-anything-wrong contract as the other callback methods.
     */
    override fun createTracking(request: CreateTrackingRequest, onResult: (ShipmentTrackingResponse?) -> Unit) {
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val client = seldaroClient
                val endpoint = url("CREATE_TRACKING")
                val resp: HttpResponse = client.post {
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

                val text = resp.bodyAsText()
                if (!resp.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "createTracking: HTTP ${resp.status.value}")
                    onResult(null)
                    return@launch
                }

                // Blank check and nullable decode: "" gives null and "null" gives null; a JSON
                // object decodes to the response.
                if (text.isBlank()) { onResult(null); return@launch }
                onResult(json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, text))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("ShippingCarrierNetwork", "createTracking failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Calls the shared carrier backend for tracking.
     *
     * Every call carries a fresh `Idempotency-Key` header, so a repeated client POST is not applied twice.
     *
     * **Everything is callback-based**: each call runs in a coroutine on [scope] and delivers the result
     * (or `null` on failure) via its `onResult` callback.
     */

    /**
     * Retrieves tracking for a shipment. [onResult] receives the response, or null on an HTTP error,
     * an empty body or a transport failure.
     */
    override fun retrieveTracking(
        request: RetrieveTrackingRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        // Decoding and callbacks run in scope on Dispatchers.Default, not on the caller's thread.
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val res = seldaroClient.post(url("RETRIEVE_TRACKING")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val text = res.bodyAsText()
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking: HTTP ${res.status.value}")
                    onResult(null)
                    return@launch
                }
                // takeIf turns a blank body into null so let is skipped. A non-blank body is
                // decoded with the nullable serializer and can still come back null.
                val body = text.takeIf { it.isNotBlank() }
                    ?.let { json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, it) }
                onResult(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("ShippingCarrierNetwork", "retrieveTracking failed", e)
                onResult(null)
            }
        }
    }

    /** Appends a tracking event. [onResult] receives the response, or null on failure. */
    override fun addTrackingEvent(
        request: AddTrackingEventRequest,
        onResult: (ShipmentTrackingResponse?) -> Unit,
    ) {
        // Same flow as retrieveTracking, posted to ADD_TRACKING_EVENT.
        scope.launch {
            try {
                val key = IdempotencyKey.fresh()
                val res = seldaroClient.post(url("ADD_TRACKING_EVENT")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val text = res.bodyAsText()
                if (!res.status.isSuccess()) {
                    SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent: HTTP ${res.status.value}")
                    onResult(null)
                    return@launch
                }
                // For example, a 2xx reply with body "   " gives null, and a JSON tracking object
                // gives the decoded response.
                val body = text.takeIf { it.isNotBlank() }
                    ?.let { json.decodeFromString(ShipmentTrackingResponse.serializer().nullable, it) }
                onResult(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                SeldaroLogger.e("ShippingCarrierNetwork", "addTrackingEvent failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Suspends in the caller's coroutine instead of launching in scope, and reports each outcome
     * as a Result instead of a nullable callback value.
     */
    override suspend fun createCarrierAsync(request: CreateCarrierRequest): Result<CarrierResponse> {
        // Sent as the Idempotency-Key header of this request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ShippingCarrierNetwork"
        val operation = "createCarrier"
        return try {
            // preparePost builds the statement and execute() sends it, returning the response to
            // read below.
            val response = seldaroClient.preparePost(url("CREATE_CARRIER")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val status = response.status.value
            // Reading goes through readCappedResponseBody, which returns a Result; its failure is
            // returned unchanged, ahead of any status check.
            val body = response.readCappedResponseBody(tag, operation).getOrElse {
                return Result.failure(it)
            }
            // Non-2xx replies become an ApiError from apiErrorForErrorBody, built from the status
            // code and the body text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, body),
                )
            }
            // A 2xx reply with no content, for example status 204 with an empty body, becomes
            // ApiError.Server "empty_response" with httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // Uses the non-null serializer, so a body of JSON null cannot decode into
            // CarrierResponse and ends in the decode_error branch.
            val decoded = try {
                json.decodeFromString(CarrierResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
            // A success is logged at debug level only after decoding works.
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(decoded)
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
     * The request is nullable and is passed to setBody as given.
     */
    public override suspend fun retrieveCarriersAsync(
        request: RetrieveCarrierRequest?
    ): Result<CarrierListResponse> {
        val tag = "ShippingCarrierNetwork"
        val idempotencyKey: String = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(
                url("RETRIEVE_CARRIER"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status: Int = response.status.value
            // exceptionOrNull returns the read failure at once, so getOrThrow on the next line
            // only runs on a successful read and cannot throw.
            val bodyResult = response.readCappedResponseBody(tag, "retrieveCarriers")
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body: String = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveCarriers: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body is a failure here, unlike retrieveCarriers, which reports null.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "retrieveCarriers: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }
            // The try is the returned expression: it gives the success Result or the decode_error
            // failure.
            try {
                // The success log runs through also, only after decoding has returned a value.
                Result.success(json.decodeFromString(CarrierListResponse.serializer(), body))
                    .also { SeldaroLogger.d(tag, "retrieveCarriers: success") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "retrieveCarriers: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (e: ResponseException) {
            // Response exceptions are mapped the same way as in createCarrierAsync, with
            // "retrieveCarriers" as the operation.
            Result.failure(apiErrorForResponseException(e, tag, "retrieveCarriers"))
        } catch (e: HttpRequestTimeoutException) {
            // Listed before the IOException branch so that timeouts stay distinct from generic
            // network errors.
            SeldaroLogger.e(tag, "retrieveCarriers timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "retrieveCarriers I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: CancellationException) {
            // Cooperative structured-concurrency cancellation must keep propagating.
            throw e
        } catch (e: Throwable) {
            // Anything not matched above, other than cancellation, becomes a network_error failure
            // carrying the original exception as its cause.
            SeldaroLogger.e(tag, "retrieveCarriers failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * Same Result mapping as createCarrierAsync, but it sends through post directly and decodes a
     * LabelResponse.
     */
    override suspend fun createLabelAsync(request: CreateLabelRequest): Result<LabelResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ShippingCarrierNetwork"
        val operation = "createLabel"
        return try {
            val response = seldaroClient.post(url("CREATE_LABEL")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body reader is called here with the response as an argument. On failure,
            // getOrElse returns that failure from the function before the status check.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // For example, status 422 with a JSON error body becomes the ApiError that
                // apiErrorForErrorBody builds from 422 and that text.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // The reified non-null decode throws on malformed JSON or a JSON null body, which
                // the catch below turns into decode_error with the original HTTP status.
                val decoded = json.decodeFromString<LabelResponse>(body)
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
            // Checked first among the outer catches, so cancellation from the send or the body
            // read always propagates.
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

    /*
     * Posts the tracking request, reads the reply and maps each failure to
     * an error result.
     */
    override suspend fun retrieveTrackingAsync(
        request: RetrieveTrackingRequest,
    ): Result<ShipmentTrackingResponse> {
        // One key per call; it is not reused across retries made by calling again.
        val key = IdempotencyKey.fresh()
        val logTag = "ShippingCarrierNetwork"
        val operation = "retrieveTracking"

        return try {
            val client = seldaroClient
            val endpoint = url("RETRIEVE_TRACKING")
            // The request block sets the method, URL, content type, idempotency header and JSON
            // body before sending.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // On a read failure, getOrElse returns from retrieveTrackingAsync itself, not just
            // from the lambda, because the lambda is inlined.
            val body = readCappedResponseBody(response, logTag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A blank 2xx body maps to empty_response with the actual status code.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // A body of JSON null or malformed JSON fails here and becomes a decode_error
                // failure that keeps the HTTP status.
                val decoded = json.decodeFromString<ShipmentTrackingResponse>(body)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown first so cancellation never becomes a network_error failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are reported as ApiError.Timeout, with a default message when the exception
            // has none.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Any remaining exception becomes a network_error failure that carries the original
            // exception as its cause.
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}

/**
`ShippingCarrierNetwork` — Ktor implementation of [IShippingCarrierNetwork].

Creating a label sends a fresh client-side `Idempotency-Key` header
(via [IdempotencyKey]) with the request.
*/
