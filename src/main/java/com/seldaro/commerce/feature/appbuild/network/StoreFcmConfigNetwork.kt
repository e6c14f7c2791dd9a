/*
 * Sends save, retrieve and delete requests for a store's FCM configuration as JSON POSTs to one
 * REST path, with the action chosen by the suffix passed to url. Each operation comes in two
 * forms. A callback form launches on a private supervisor scope and reports null or false on
 * failure. A suspend form returns a Result carrying an ApiError or the raised exception. Every
 * request carries a freshly generated Idempotency-Key header, both forms rethrow coroutine
 * cancellation instead of reporting it, and calls share nothing but the JSON codec and the scope.
 */
package com.seldaro.commerce.feature.appbuild.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.appbuild.network.DeleteStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.RetrieveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.SaveStoreFcmConfigRequest
import com.seldaro.core.feature.appbuild.network.StoreFcmConfigResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The callback methods return at once and invoke onResult later on a Dispatchers.Default thread,
 * so callers that touch UI must switch threads themselves.
 */
class StoreFcmConfigNetwork: IStoreFcmConfigNetwork{
    companion object {
        private const val TAG = "StoreFcmConfigNetwork"
        /**
         * Returns the instance resolved by SeldaroKoin, so the class must be registered in the
         * Koin graph before this is called.
         */
        fun shared(): StoreFcmConfigNetwork = SeldaroKoin.get()
    }

    private val json = AppJson.json
    /**
     * SupervisorJob keeps one failed request from cancelling the others launched here; an
     * exception that escapes a launch, such as one thrown by a callback, is passed to the logging
     * handler tagged with TAG.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler(TAG)
    )

    private fun url(action: String): String {
        // For example, url("SAVE") asks SeldaroConfig for the endpoint built from the fcm-config
        // base path and the SAVE action; the actions used in this class are SAVE, RETRIEVE and
        // DELETE.
        return SeldaroConfig.shared().getRestApiEndPointFor("/api/appbuild/fcm-config/", action)
    }

    override fun saveConfig(request: SaveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit) {
        scope.launch {
            // Set just before the callback runs, so an exception thrown from inside onResult is
            // rethrown to the scope rather than caught below and turned into a second call to
            // onResult.
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("SAVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(SaveStoreFcmConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // A blank body counts as failure before the status is looked at, so a 204 reply
                // and an empty error reply both yield null.
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "saveConfig: null response or payload")
                    onResult(null)
                    return@launch
                } else {
                    SeldaroLogger.d(TAG, "saveConfig: success")
                    // A non-2xx reply with a body still yields null; the error body is not parsed
                    // here.
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "saveConfig: HTTP ${response.status.value}")
                        onResult(null)
                        return@launch
                    }
                    // The nullable target type means a body holding the JSON literal null decodes
                    // to null and reaches onResult as such, while malformed JSON throws and ends
                    // in the catch with onResult(null).
                    val decoded = json.decodeFromString<StoreFcmConfigResponse?>(body)
                    delivered = true
                    onResult(decoded)
                    return@launch
                }
            } catch (e: Throwable) {
                if (delivered) throw e
                // Cancellation is rethrown so a cancelled scope does not report a failure to the
                // caller.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "saveConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Follows the same steps and failure rules as saveConfig, differing only in the RETRIEVE
     * action and the request type.
     */
    override fun retrieveConfig(request: RetrieveStoreFcmConfigRequest, onResult: (StoreFcmConfigResponse?) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("RETRIEVE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(RetrieveStoreFcmConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                if (body.isNullOrBlank()) {
                    SeldaroLogger.e(TAG, "retrieveConfig: null response or payload")
                    onResult(null)
                    return@launch
                } else {
                    SeldaroLogger.d(TAG, "retrieveConfig: success")
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(TAG, "retrieveConfig: HTTP ${response.status.value}")
                        onResult(null)
                        return@launch
                    }
                    val decoded = json.decodeFromString<StoreFcmConfigResponse?>(body)
                    delivered = true
                    onResult(decoded)
                    return@launch
                }
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "retrieveConfig failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    override fun deleteConfig(request: DeleteStoreFcmConfigRequest, onResult: (Boolean) -> Unit) {
        scope.launch {
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post(url("DELETE")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(json.encodeToString(DeleteStoreFcmConfigRequest.serializer(), request))
                }
                val body = response.bodyAsText()
                // A blank body reports false without logging, unlike the save and retrieve paths.
                if (body.isNullOrBlank()) {
                    onResult(false)
                    return@launch
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "deleteConfig: HTTP ${response.status.value}")
                    // error throws IllegalStateException, which the catch below logs before
                    // reporting false, so a non-2xx reply and a network failure look the same to
                    // the caller.
                    error("Server returned ${response.status.value}")
                }
                val parsed = json.decodeFromString<StoreFcmConfigResponse>(body)
                // Only the exact status string SUCCESS counts: a decoded status of SUCCESS gives
                // true, and any other value gives false.
                val decoded = parsed.status == "SUCCESS"
                delivered = true
                onResult(decoded)
            } catch (e: Throwable) {
                if (delivered) throw e
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "deleteConfig failed", e)
                onResult(false)
            }
        }
    }

    suspend fun saveConfigAsync(request: SaveStoreFcmConfigRequest): Result<StoreFcmConfigResponse> {
        // The key is made before the try, so an exception while generating it propagates to the
        // caller rather than becoming a Result failure.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("SAVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(SaveStoreFcmConfigRequest.serializer(), request))
            }
            val status = response.status.value
            // A failure from reading the capped body is returned as it is, leaving the function
            // early through the non-local return in getOrElse.
            val body = readCappedResponseBody(response, TAG, "saveConfig").getOrElse { return Result.failure(it) }
            // The status is checked before blankness, so a non-2xx reply is mapped from its body
            // by apiErrorForErrorBody even when that body is empty.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "saveConfig: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "saveConfig: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode errors on a 2xx reply are caught here and labelled decode_error with the
            // status, keeping them apart from the transport errors handled by the outer catches.
            try {
                val parsed = json.decodeFromString<StoreFcmConfigResponse>(body)
                SeldaroLogger.d(TAG, "saveConfig: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "saveConfig: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "saveConfig"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "saveConfig timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "saveConfig I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "saveConfig failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same flow and error mapping as saveConfigAsync, with the RETRIEVE action and request type.
     */
    suspend fun retrieveConfigAsync(request: RetrieveStoreFcmConfigRequest): Result<StoreFcmConfigResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(url("RETRIEVE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(RetrieveStoreFcmConfigRequest.serializer(), request))
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, TAG, "retrieveConfig").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieveConfig: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieveConfig: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val parsed = json.decodeFromString<StoreFcmConfigResponse>(body)
                SeldaroLogger.d(TAG, "retrieveConfig: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieveConfig: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, "retrieveConfig"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieveConfig timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieveConfig I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieveConfig failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Unlike the other suspend methods, the key is made inside the try and the body is read
     * without the capped reader.
     */
    suspend fun deleteConfigAsync(request: DeleteStoreFcmConfigRequest): Result<Boolean> {
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url("DELETE")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(json.encodeToString(DeleteStoreFcmConfigRequest.serializer(), request))
            }
            val body = response.bodyAsText()
            // Both a 2xx status and a non-blank body are needed; if either is missing the result
            // is delete_failed carrying the HTTP status, so a 200 with an empty body yields
            // delete_failed with 200.
            if (response.status.isSuccess() && !body.isNullOrBlank()) {
                val parsed = json.decodeFromString<StoreFcmConfigResponse>(body)
                // A decoded reply whose status is not SUCCESS is still a success Result holding
                // false, not a failure.
                Result.success(parsed.status == "SUCCESS")
            } else {
                SeldaroLogger.e(TAG, "deleteConfig: HTTP ${response.status.value}")
                Result.failure(ApiError.Server("delete_failed", "Delete FCM config failed (HTTP ${response.status.value})", response.status.value))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "deleteConfig failed: ${e.message}", e)
            // The exception itself is returned, not wrapped in ApiError, so decode failures and
            // network errors reach the caller in their raw types.
            Result.failure(e)
        }
    }
}
