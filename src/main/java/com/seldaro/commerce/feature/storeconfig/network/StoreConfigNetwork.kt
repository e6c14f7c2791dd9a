/*
 * Fetches three store configuration lists (delivery types, payment methods and payment gateways)
 * by POSTing an empty JSON object to an action under "/api/store/config/". Each list can be
 * fetched two ways. The callback methods launch on a private background scope and report only a
 * decoded response or null. The suspend *Async methods return a Result whose failure carries an
 * ApiError. Both paths share the JSON codec, the scope, the URL builder and the log tag, and every
 * request gets its own idempotency key.
 */
package com.seldaro.commerce.feature.storeconfig.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.storeconfig.network.StoreConfigListResponse
import com.seldaro.core.handler.SeldaroScope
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/** Ktor implementation of [IStoreConfigNetwork]. */
class StoreConfigNetwork : IStoreConfigNetwork {

    /**
     * Shared codec from AppJson. Both the nullable decode in the callback methods and the strict
     * decode in the *Async methods go through it, so its leniency settings decide which bodies
     * fail to decode.
     */
    private val json = AppJson.json
    /**
     * The SupervisorJob keeps one failed launch from cancelling the other in-flight fetches. The
     * handler logs anything that escapes a launch. Because the work runs on Dispatchers.Default,
     * onResult callbacks arrive off the main thread, and callers that touch UI must switch threads
     * themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG))

    /**
     * Every endpoint is built from the same "/api/store/config/" base plus an action such as
     * "payment-methods/retrieve". The actual joining rule belongs to
     * SeldaroConfig.getRestApiEndPointFor.
     */
    private fun url(action: String) =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/store/config/", action)

    /**
     * Returns at once and delivers exactly one onResult call per launch. That call carries null
     * for a blank body, a non-2xx status, any thrown failure, or a literal JSON null body.
     */
    override fun fetchDeliveryTypes(onResult: (StoreConfigListResponse?) -> Unit) {
        scope.launch {
            val decoded = try {
                // A fresh key per call means a retried call is not treated as the same request by
                // the server.
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("delivery-types/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody("{}")
                }
                val payload = response.bodyAsText()
                // Blankness is checked before the status, so an error response with an empty body
                // is logged as a null payload rather than as an HTTP error.
                if (payload.isBlank()) {
                    SeldaroLogger.e(TAG, "fetchDeliveryTypes: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "fetchDeliveryTypes: success")
                // A non-empty body with a non-2xx status is discarded without being parsed, and
                // the caller cannot tell it apart from other failures.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "fetchDeliveryTypes: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding with the nullable serializer accepts the body "null" and yields null
                // instead of throwing. Any other malformed JSON throws and lands in the generic
                // catch below.
                json.decodeFromString(StoreConfigListResponse.serializer().nullable, payload)
            } catch (ce: CancellationException) { throw ce
            } catch (t: Throwable) {
                // Catches network, timeout and decode failures alike. Cancellation is rethrown
                // first, so a cancelled scope does not invoke onResult.
                SeldaroLogger.e(TAG, "fetchDeliveryTypes failed: ${t.message}", t)
                onResult(null)
                return@launch
            }
            // Called outside the try, so an exception thrown by the caller's callback is not
            // caught and re-reported as a null result here. It goes to the scope's logging handler
            // instead.
            onResult(decoded)
        }
    }

    /**
     * Same flow as fetchDeliveryTypes, differing only in the "payment-methods/retrieve" action and
     * the log text.
     */
    override fun fetchPaymentMethods(onResult: (StoreConfigListResponse?) -> Unit) {
        scope.launch {
            val decoded = try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("payment-methods/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody("{}")
                }
                val payload = response.bodyAsText()
                if (payload.isBlank()) {
                    SeldaroLogger.e(TAG, "fetchPaymentMethods: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "fetchPaymentMethods: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "fetchPaymentMethods: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                json.decodeFromString(StoreConfigListResponse.serializer().nullable, payload)
            } catch (ce: CancellationException) { throw ce
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "fetchPaymentMethods failed: ${t.message}", t)
                onResult(null)
                return@launch
            }
            onResult(decoded)
        }
    }

    /**
     * Same flow as fetchDeliveryTypes, differing only in the "payment-gateways/retrieve" action
     * and the log text.
     */
    override fun fetchPaymentGateways(onResult: (StoreConfigListResponse?) -> Unit) {
        scope.launch {
            val decoded = try {
                val key = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(url("payment-gateways/retrieve")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody("{}")
                }
                val payload = response.bodyAsText()
                if (payload.isBlank()) {
                    SeldaroLogger.e(TAG, "fetchPaymentGateways: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "fetchPaymentGateways: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "fetchPaymentGateways: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                json.decodeFromString(StoreConfigListResponse.serializer().nullable, payload)
            } catch (ce: CancellationException) { throw ce
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "fetchPaymentGateways failed: ${t.message}", t)
                onResult(null)
                return@launch
            }
            onResult(decoded)
        }
    }

    companion object {
        private const val TAG = "StoreConfigNetwork"
        /**
         * Resolves the instance from the global Koin container, so a StoreConfigNetwork definition
         * must be registered before the first call. Otherwise Koin throws.
         */
        fun shared(): StoreConfigNetwork = KoinPlatform.getKoin().get()
    }

    // The *Async variants report the failure kind (timeout, I/O, HTTP status, decode) as an
    // ApiError instead of collapsing every failure into a null callback.

    suspend fun fetchDeliveryTypesAsync(): Result<StoreConfigListResponse> {
        // Created before the try, so a failure in key generation propagates to the caller instead
        // of becoming a Result.failure.
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("delivery-types/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody("{}")
            }
            // The status is captured once so each failure branch below can attach it to its
            // ApiError.
            val status = response.status.value
            // The body is read through a size-capped helper. A read failure returns its own
            // failure right away, before the status is examined.
            val body = response.readCappedResponseBody(TAG, "fetchDeliveryTypes").getOrElse {
                return Result.failure(it)
            }
            // Non-2xx is handled before the blank check, so a 500 with an empty body becomes
            // whatever apiErrorForErrorBody builds from status 500 and "", not "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "fetchDeliveryTypes: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only 2xx responses reach this check. A blank success body is reported as a Server
            // error with code "empty_response" and the real status, for example 204.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "fetchDeliveryTypes: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                // The non-null serializer is used here, so a "null" body throws and is reported as
                // "decode_error" rather than being returned as success.
                val decoded = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "fetchDeliveryTypes: success")
                Result.success(decoded)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                // Decode problems are labelled Server errors and keep the HTTP status, for example
                // 200. This sets them apart from transport failures that never produced a
                // response.
                SeldaroLogger.e(TAG, "fetchDeliveryTypes: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown so structured cancellation reaches the caller's coroutine instead of being
            // turned into a network failure.
            throw e
        } catch (e: ResponseException) {
            // Reached when the client raises a ResponseException for a status. The shared helper
            // turns it into an ApiError and does the logging, so there is no log call here.
            Result.failure(apiErrorForResponseException(e, TAG, "fetchDeliveryTypes"))
        } catch (e: HttpRequestTimeoutException) {
            // This branch sits ahead of the IOException branch, so a request timeout maps to
            // ApiError.Timeout rather than to a generic network error.
            SeldaroLogger.e(TAG, "fetchDeliveryTypes timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, become Network errors with code
            // "network_error". A null message falls back to fixed text.
            SeldaroLogger.e(TAG, "fetchDeliveryTypes I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // A catch-all that also produces "network_error". Failures outside the listed kinds
            // are therefore reported to the caller as network problems.
            SeldaroLogger.e(TAG, "fetchDeliveryTypes failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Mirrors fetchDeliveryTypesAsync step for step, changing only the "payment-methods/retrieve"
     * action and the operation name passed to the helpers and logs.
     */
    suspend fun fetchPaymentMethodsAsync(): Result<StoreConfigListResponse> {
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("payment-methods/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody("{}")
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, "fetchPaymentMethods").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "fetchPaymentMethods: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "fetchPaymentMethods: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                val decoded = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "fetchPaymentMethods: success")
                Result.success(decoded)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "fetchPaymentMethods: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "fetchPaymentMethods"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "fetchPaymentMethods timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "fetchPaymentMethods I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "fetchPaymentMethods failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Mirrors fetchDeliveryTypesAsync step for step, changing only the "payment-gateways/retrieve"
     * action and the operation name passed to the helpers and logs.
     */
    suspend fun fetchPaymentGatewaysAsync(): Result<StoreConfigListResponse> {
        val key = IdempotencyKey.fresh()
        return try {
            val response: HttpResponse = seldaroClient.post(url("payment-gateways/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody("{}")
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(TAG, "fetchPaymentGateways").getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "fetchPaymentGateways: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "fetchPaymentGateways: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                val decoded = json.decodeFromString(StoreConfigListResponse.serializer(), body)
                SeldaroLogger.d(TAG, "fetchPaymentGateways: success")
                Result.success(decoded)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "fetchPaymentGateways: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "fetchPaymentGateways"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "fetchPaymentGateways timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "fetchPaymentGateways I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "fetchPaymentGateways failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
