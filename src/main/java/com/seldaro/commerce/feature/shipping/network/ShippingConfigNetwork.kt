/*
 * Sends shipping-config create, retrieve, update and delete requests to the REST backend, each as
 * a JSON POST with a newly generated Idempotency-Key header. Two surfaces share the same url, json
 * and client. The callback methods launch on a private background scope and report every failure
 * as onResult(null). The suspend Async methods run in the caller's coroutine and return a Result
 * whose failure is an ApiError naming the cause. Every path rethrows coroutine cancellation
 * instead of turning it into a result, and shared() returns the instance held in Koin's root
 * scope.
 */
package com.seldaro.commerce.feature.shipping.network

import com.seldaro.core.feature.shipping.model.ShippingConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.shipping.network.CreateShippingConfigRequest
import com.seldaro.core.feature.shipping.network.RetrieveShippingConfigRequest
import com.seldaro.core.feature.shipping.network.UpdateShippingConfigRequest
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.SupervisorJob
import org.koin.mp.KoinPlatform

class ShippingConfigNetwork : IShippingConfigNetwork {

    companion object {
        /**
         * Log tag for every message here. It is also handed to the scope's exception handler and
         * to the shared body-reading and error-mapping helpers.
         */
        private const val TAG = "ShippingConfigNetwork"

        /**
         * Joined with an ACTION_* value by SeldaroConfig.getRestApiEndPointFor to form each
         * request URL.
         */
        private const val ENDPOINT = "/api/shipping/config/"
        /**
         * Each ACTION_* value selects one backend operation, and a callback method and its Async
         * counterpart always pass the same value to url.
         */
        private const val ACTION_CREATE = "CREATE"
        private const val ACTION_UPDATE = "UPDATE"
        private const val ACTION_DELETE = "DELETE"
        private const val ACTION_RETRIEVE = "RETRIEVE"
        /**
         * Header name under which each request sends the key from IdempotencyKey.fresh().
         */
        private const val HEADER_IDEMPOTENCY = "Idempotency-Key"

        /**
         * Looks the instance up in Koin's root scope. Koin must be started with
         * ShippingConfigNetwork defined before this is called; otherwise Koin throws rather than
         * returning null.
         */
        fun shared(): ShippingConfigNetwork =
            KoinPlatform.getKoin().scopeRegistry.rootScope.get(ShippingConfigNetwork::class, null, null)
    }

    /**
     * Owned by this instance and used only by the callback methods. The SupervisorJob keeps one
     * failed launch from cancelling the others. Because of Dispatchers.Default, onResult runs on a
     * background thread, so UI callers must switch threads themselves.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(TAG)
    )

    /**
     * Shared AppJson instance that encodes request bodies and decodes responses, so its settings
     * govern format handling in every method.
     */
    internal val json: Json = AppJson.json

    /**
     * Resolved on every call through SeldaroConfig.shared(), so a change to the configured
     * endpoint applies to the next request.
     */
    internal fun url(action: String): String =
        SeldaroConfig.shared().getRestApiEndPointFor(ENDPOINT, action)

    // region Callback API

    override fun create(request: CreateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        // Returns at once; the request and the onResult call happen later on the scope's thread.
        scope.launch {
            try {
                // Each call gets a new key, so two separate calls with equal requests send
                // different keys.
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(ACTION_CREATE)) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY, idempotencyKey)
                    setBody(json.encodeToString(CreateShippingConfigRequest.serializer(), request))
                }
                // Reads the whole body with no size cap, unlike the Async methods, which go
                // through readCappedResponseBody.
                val raw = response.bodyAsText()
                // This is checked before the status. A 500 with an empty body therefore ends here
                // with the blank-body log rather than the HTTP log; either way the caller gets
                // null.
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "create: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "create: success")

                // Error bodies are not parsed here, so any non-2xx status with content, such as a
                // 404 carrying a JSON error, collapses to null.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                // The nullable serializer lets a literal null body decode to null, so a 200 whose
                // body is null reaches onResult as null, the same as a failure.
                onResult(json.decodeFromString(ShippingConfig.serializer().nullable, raw))
            } catch (t: Throwable) {
                // Cancellation is rethrown so the coroutine stops instead of reporting a result.
                if (t is CancellationException) throw t
                // Anything else, including a malformed body that fails to decode, is logged and
                // reported as null.
                SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Same pipeline as create, differing only in action and request serializer. The four callback
     * methods repeat this flow, so a change to one must be copied to the others to keep their
     * results consistent.
     */
    override fun update(request: UpdateShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(ACTION_UPDATE)) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY, idempotencyKey)
                    setBody(json.encodeToString(UpdateShippingConfigRequest.serializer(), request))
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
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

                onResult(json.decodeFromString(ShippingConfig.serializer().nullable, raw))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Builds the DeleteShippingConfigRequest from the ids itself. Otherwise it matches create,
     * including decoding the response as a ShippingConfig.
     */
    override fun delete(id: String, businessId: String, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val body = DeleteShippingConfigRequest(id = id, businessId = businessId)
                val response = seldaroClient.post(url(ACTION_DELETE)) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY, idempotencyKey)
                    setBody(json.encodeToString(DeleteShippingConfigRequest.serializer(), body))
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "delete: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "delete: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                onResult(json.decodeFromString(ShippingConfig.serializer().nullable, raw))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    /**
     * Like the writes, this is sent as a POST with an idempotency key and carries the request
     * fields in the JSON body.
     */
    override fun retrieve(request: RetrieveShippingConfigRequest, onResult: (ShippingConfig?) -> Unit) {
        scope.launch {
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url(ACTION_RETRIEVE)) {
                    contentType(ContentType.Application.Json)
                    header(HEADER_IDEMPOTENCY, idempotencyKey)
                    setBody(json.encodeToString(RetrieveShippingConfigRequest.serializer(), request))
                }
                val raw = response.bodyAsText()
                if (raw.isBlank()) {
                    SeldaroLogger.e(TAG, "retrieve: null response or payload")
                    onResult(null)
                    return@launch
                }
                SeldaroLogger.d(TAG, "retrieve: success")

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }

                onResult(json.decodeFromString(ShippingConfig.serializer().nullable, raw))
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
                onResult(null)
            }
        }
    }

    // endregion

    // region Suspend API

    suspend fun createAsync(
        request: CreateShippingConfigRequest
    ): Result<ShippingConfig> {
        // Created before the try, so an exception from IdempotencyKey.fresh() reaches the caller
        // as a thrown exception rather than a Result failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(ACTION_CREATE)) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(json.encodeToString(CreateShippingConfigRequest.serializer(), request))
            }
            // Captured once so every ApiError built below carries the HTTP status code.
            val status = response.status.value
            // getOrElse is inline, so this return leaves createAsync itself and passes a read
            // failure from readCappedResponseBody to the caller unchanged.
            val raw = readCappedResponseBody(response, TAG, "create").getOrElse { return Result.failure(it) }
            // The status check comes before the blank check. A 500 with an empty body therefore
            // goes to apiErrorForErrorBody(500, "") rather than to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            // Only a 2xx reaches here; for example, a 204 with no body fails as empty_response
            // with status 204.
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // This uses the non-null serializer. A 200 whose body is the JSON literal null
                // throws here and becomes decode_error, whereas the callback create would pass
                // null.
                val value = json.decodeFromString(ShippingConfig.serializer(), raw)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same steps and error mapping as createAsync, using the UPDATE action. Keep the catch order
     * identical, since the more specific types must come before IOException and Throwable.
     */
    suspend fun updateAsync(
        request: UpdateShippingConfigRequest
    ): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(ACTION_UPDATE)) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(json.encodeToString(UpdateShippingConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val raw = readCappedResponseBody(response, TAG, "update").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "update: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val value = json.decodeFromString(ShippingConfig.serializer(), raw)
                SeldaroLogger.d(TAG, "update: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "update: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "update"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "update timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "update I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "update failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as createAsync, with the body built from the two ids. A successful delete still
     * expects a decodable ShippingConfig in the response.
     */
    suspend fun deleteAsync(
        id: String,
        businessId: String
    ): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val body = DeleteShippingConfigRequest(id = id, businessId = businessId)
            val response = seldaroClient.post(url(ACTION_DELETE)) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(json.encodeToString(DeleteShippingConfigRequest.serializer(), body))
            }
            val status = response.status.value
            val raw = readCappedResponseBody(response, TAG, "delete").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val value = json.decodeFromString(ShippingConfig.serializer(), raw)
                SeldaroLogger.d(TAG, "delete: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "delete timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "delete failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Same flow as createAsync. A retrieve must answer with a decodable ShippingConfig, since a
     * blank or null body counts as a failure here.
     */
    suspend fun retrieveAsync(
        request: RetrieveShippingConfigRequest
    ): Result<ShippingConfig> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url(ACTION_RETRIEVE)) {
                contentType(ContentType.Application.Json)
                header(HEADER_IDEMPOTENCY, idempotencyKey)
                setBody(json.encodeToString(RetrieveShippingConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val raw = readCappedResponseBody(response, TAG, "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, raw))
            }
            if (raw.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val value = json.decodeFromString(ShippingConfig.serializer(), raw)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    // endregion
}
