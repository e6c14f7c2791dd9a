/*
 * Sends payment gateway configuration commands (create, update, delete, retrieve, test) to the
 * REST backend as JSON POST requests, each to its own action path built by url. Every operation
 * comes in two forms. One is a suspend function that returns a Result carrying an ApiError on
 * failure. The other takes a callback, runs on this class's own coroutine scope and reports every
 * failure as null. The delete, retrieve and test callbacks launch their suspend form and unwrap it
 * with getOrNull, while the create and update callbacks use their own request path without the
 * capped body reader. Each invocation sends an Idempotency-Key header, and all calls share the
 * json instance and seldaroClient.
 */
package com.seldaro.commerce.feature.payment.config.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.payment.config.network.CreatePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.DeletePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigListResponse
import com.seldaro.core.feature.payment.config.network.PaymentGatewayConfigResponse
import com.seldaro.core.feature.payment.config.network.RetrievePaymentGatewayConfigRequest
import com.seldaro.core.feature.payment.config.network.TestPaymentGatewayRequest
import com.seldaro.core.feature.payment.config.network.UpdatePaymentGatewayConfigRequest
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

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

/**
 * Instances hold no per-request state, so concurrent calls share only the scope, the json instance
 * and the client.
 */
class PaymentGatewayConfigNetwork : IPaymentGatewayConfigNetwork {

    /**
     * Requests are encoded and responses decoded through this one instance, so any change to
     * AppJson's settings affects both directions.
     */
    internal val json = AppJson.json

    /**
     * Scope used by the callback API. SupervisorJob keeps one failed launch from cancelling its
     * siblings or the scope itself. Dispatchers.Default runs the work and the callbacks off the
     * caller's thread, and the logging handler receives any exception that escapes a launch.
     * Nothing here cancels this scope, so a launched request runs to completion whatever happens
     * to the caller.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Builds the full endpoint for one action under the payment gateway config prefix; each
     * operation passes an upper-case action name, for example url("DELETE") in deleteAsync.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor("/api/payment/gateway/config/", action)

    override fun create(
        request: CreatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        // The request runs in a new child of scope, so create returns at once and onResult is
        // called later on a Default worker thread.
        scope.launch {
            try {
                // The key is fetched once for this invocation and sent as the Idempotency-Key
                // header of this single POST.
                val idempotencyKey = IdempotencyKey.fresh()
                val payload = json.encodeToString(CreatePaymentGatewayConfigRequest.serializer(), request)
                val response: HttpResponse = seldaroClient.post(url("CREATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(payload)
                }
                // Reads the whole body as text, without the size cap that the suspend API applies
                // through readCappedResponseBody.
                val responseText = response.bodyAsText()
                // The blank check runs before the status check, so an error status with an empty
                // body and a 2xx with an empty body both end here with a null result.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")
                // For a non-2xx response with a body, the body is discarded and only the numeric
                // status is logged; for example, a 409 with a JSON error payload reaches onResult
                // as plain null with no detail.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // Decoding into a nullable type means a literal JSON null body yields null here,
                // which looks the same as a failure; a malformed body throws and falls to the
                // catch below.
                onResult(json.decodeFromString<PaymentGatewayConfigResponse?>(responseText))
            } catch (e: Throwable) {
                // Cancellation is rethrown so the coroutine ends as cancelled without calling
                // onResult; every other throwable, including decode errors, becomes a null
                // callback.
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun update(
        request: UpdatePaymentGatewayConfigRequest,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        // Same flow as create, sent to the UPDATE action with the update request serializer.
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val payload = json.encodeToString(UpdatePaymentGatewayConfigRequest.serializer(), request)
                val response: HttpResponse = seldaroClient.post(url("UPDATE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(payload)
                }
                val responseText = response.bodyAsText()
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "update: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "update: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                onResult(json.decodeFromString<PaymentGatewayConfigResponse?>(responseText))
            } catch (e: Throwable) {
                if (e is kotlinx.coroutines.CancellationException) throw e
                SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun delete(
        id: String,
        businessId: String,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        // Delegates to deleteAsync, and getOrNull drops the ApiError, so any failure arrives as
        // null; deleteAsync rethrows cancellation, so onResult is not called when the launch is
        // cancelled.
        scope.launch {
            onResult(deleteAsync(id, businessId).getOrNull())
        }
    }

    override fun retrieve(
        businessId: String,
        storeId: String,
        onResult: (PaymentGatewayConfigListResponse?) -> Unit
    ) {
        // Same pattern as delete: retrieveAsync does the work and a failed Result becomes a null
        // callback.
        scope.launch {
            onResult(retrieveAsync(businessId, storeId).getOrNull())
        }
    }

    override fun test(
        id: String,
        businessId: String,
        onResult: (PaymentGatewayConfigResponse?) -> Unit
    ) {
        // Same pattern as delete, using testAsync.
        scope.launch {
            onResult(testAsync(id, businessId).getOrNull())
        }
    }

    // ─── Result-based API ───

    suspend fun createAsync(
        request: CreatePaymentGatewayConfigRequest
    ): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "create"
        // The outer try classifies transport and encoding failures, and the inner try covers only
        // decoding. Each return inside either block leaves createAsync directly, not just the try
        // expression.
        return try {
            val response = seldaroClient.post(url("CREATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(CreatePaymentGatewayConfigRequest.serializer(), request))
            }
            // The status is captured before the body is read, so every later branch can attach it
            // to the error.
            val status = response.status.value
            // The body goes through the shared capped reader, and if reading fails that helper's
            // failure is returned unchanged, before any status check runs.
            val responseText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // The status check runs before the blank check, so every error response, even an empty
            // one, is mapped by apiErrorForErrorBody from the status and the body text; for
            // example, a 500 with an empty body goes there rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            // Reached only for a 2xx status; for example, a 204 with no body becomes
            // ApiError.Server with code empty_response and status 204.
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The decode is non-nullable, so a literal null body throws and is reported as
                // decode_error instead of succeeding.
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(responseText)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Other I/O failures, such as a dropped connection, are mapped to network_error.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same steps and error mapping as createAsync, posting the update request to the UPDATE
     * action.
     */
    suspend fun updateAsync(
        request: UpdatePaymentGatewayConfigRequest
    ): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "update"
        return try {
            val response = seldaroClient.post(url("UPDATE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(UpdatePaymentGatewayConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(responseText)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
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
     * Wraps id and businessId in a DeletePaymentGatewayConfigRequest and follows createAsync's
     * steps; on success it returns the single-config response decoded from the server's reply.
     */
    suspend fun deleteAsync(
        id: String,
        businessId: String
    ): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "delete"
        return try {
            val request = DeletePaymentGatewayConfigRequest(id, businessId)
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeletePaymentGatewayConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(responseText)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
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
     * Lists the configs for one business and store. Although it only reads, it still POSTs with an
     * Idempotency-Key, and on success it decodes to the list response type.
     */
    suspend fun retrieveAsync(
        businessId: String,
        storeId: String
    ): Result<PaymentGatewayConfigListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "retrieve"
        return try {
            val request = RetrievePaymentGatewayConfigRequest(businessId, storeId)
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrievePaymentGatewayConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val result = json.decodeFromString<PaymentGatewayConfigListResponse>(responseText)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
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
     * Posts the TEST action for one config, identified by id and businessId, with the same error
     * mapping as the other suspend calls.
     */
    suspend fun testAsync(
        id: String,
        businessId: String
    ): Result<PaymentGatewayConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "test"
        return try {
            val request = TestPaymentGatewayRequest(id, businessId)
            val response = seldaroClient.post(url("TEST")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(TestPaymentGatewayRequest.serializer(), request))
            }
            val status = response.status.value
            val responseText = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, responseText))
            }
            if (responseText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val result = json.decodeFromString<PaymentGatewayConfigResponse>(responseText)
                SeldaroLogger.d(tag, "$op: success")
                return Result.success(result)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: kotlinx.coroutines.CancellationException) {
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

    companion object {
        /**
         * Log tag for every message this class writes, used by both the callback and the suspend
         * API.
         */
        private const val TAG = "PaymentGatewayConfigNetwork"

        /**
         * Resolves an instance from the global Koin container. Koin must already be started with a
         * definition for this class, or get throws. Whether repeated calls return the same
         * instance depends on how that definition is declared.
         */
        fun shared(): PaymentGatewayConfigNetwork = KoinPlatform.getKoin().get()
    }
}
