/*
 * Sends the compute API-key list, create and revoke requests as JSON POSTs and turns each response
 * into either a decoded model or an error signal. Both families of methods follow one path:
 * resolve the endpoint through SeldaroConfig, attach a newly generated Idempotency-Key, send
 * through seldaroClient, check the status, reject a blank body, then decode with the decoder
 * inherited from BaseNetwork. The callback methods report every failure as a single null passed to
 * onResult. The Async methods return a Result whose failure carries an ApiError that tells apart
 * status errors, empty bodies, decode errors, timeouts and I/O errors. Both families rethrow
 * cancellation so that coroutine cancellation is not swallowed.
 */
package com.seldaro.compute.feature.apiKey.network

import com.seldaro.compute.feature.apiKey.model.BaseApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyRequest
import com.seldaro.compute.feature.apiKey.model.CreateApiKeyResponse
import com.seldaro.compute.feature.apiKey.model.ListApiKeysRequest
import com.seldaro.compute.feature.apiKey.model.ListApiKeysResponse
import com.seldaro.compute.feature.apiKey.model.RevokeApiKeyRequest
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.Result

import org.koin.mp.KoinPlatform

/**
 * Compute API-key endpoints. URLs are resolved through
 * `SeldaroConfig.getRestApiEndPointFor("/api/compute", path)` and every POST carries a fresh
 * `Idempotency-Key` header.
 */
class ComputeApiKeyNetwork : BaseNetwork(), IComputeApiKeyNetwork {

    /**
     * TAG is the logger tag for every log line written by this class.
     */
    companion object {
        private const val TAG = "ComputeApiKeyNetwork"

        /**
         * Resolves the instance from Koin's global container, so Koin must already be started with
         * a ComputeApiKeyNetwork definition; otherwise the lookup throws.
         */
        fun shared(): ComputeApiKeyNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    private suspend inline fun <reified REQ : Any, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var decoded: RESP? = null
        try {
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            decoded = decoder.decodeFromString<RESP?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Callback form of listing keys. onResult gets null for a non-2xx status, a blank body or any
     * thrown error other than cancellation, and the decoded value otherwise; cancellation rethrows
     * without calling onResult.
     */
    override suspend fun listKeys(request: ListApiKeysRequest, onResult: (ListApiKeysResponse?) -> Unit) {
        val operation = "listKeys"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/list")
        // decoded takes the value of the try expression, and the early returns inside it leave the
        // method directly, so only a completed decode reaches the final onResult.
        val decoded = try {
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The body is read before the status check, so it is consumed even for error
            // responses, and that text is then discarded.
            val body = response.bodyAsText()
            // Example: a 500 reply logs "shared: HTTP 500" and reports null without looking at the
            // body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A 2xx reply with an empty or whitespace-only body, such as a 204, is reported as
            // null instead of being handed to the decoder.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // The nullable type argument lets the decoder return null, which is passed to onResult
            // in the same way as a failure.
            decoder.decodeFromString<ListApiKeysResponse?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }


    /**
     * Same flow as listKeys, posting to /api-keys/create and decoding a CreateApiKeyResponse.
     */
    override suspend fun createKey(request: CreateApiKeyRequest, onResult: (CreateApiKeyResponse?) -> Unit) {
        val operation = "createKey"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/create")
        val decoded = try {
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Blank 2xx bodies are reported as null here too, before any decode is attempted.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            decoder.decodeFromString<CreateApiKeyResponse?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }


    /**
     * Same flow as listKeys, posting to /api-keys/revoke and decoding into BaseApiKeyResponse.
     */
    override suspend fun revokeKey(request: RevokeApiKeyRequest, onResult: (BaseApiKeyResponse?) -> Unit) {
        val operation = "revokeKey"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/revoke")
        val decoded = try {
            val key = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            decoder.decodeFromString<BaseApiKeyResponse?>(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }


    /**
     * Lists API keys as a `Result`. The body is read through `readCappedResponseBody`;
     * non-2xx bodies, blank bodies, decode failures, response exceptions, timeouts and
     * I/O errors are all mapped to `ApiError` failures.
     */
    suspend fun listKeysAsync(request: ListApiKeysRequest): Result<ListApiKeysResponse> {
        // tag and operation are passed to readCappedResponseBody and apiErrorForResponseException,
        // and they prefix every log line, so each failure can be traced to listKeys.
        val tag = TAG
        val operation = "listKeys"
        // The key is created before the try, so an exception from IdempotencyKey.fresh propagates
        // to the caller instead of becoming a Result failure.
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/list")
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The numeric status is captured up front so it can be attached to the ApiError values
            // built below.
            val status = response.status.value
            // readCappedResponseBody yields a Result, and a failed read is returned unchanged
            // before the status is examined, so a body read failure takes precedence over an HTTP
            // error status.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()
            // Non-2xx responses keep their body text for apiErrorForErrorBody; for example, a 404
            // with a JSON error body becomes apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            // A 204 with no content passes the success check and then fails here as empty_response
            // carrying status 204.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try separates decode failures, which become Server decode_error with the
            // status, from transport failures, which the outer clauses handle.
            return try {
                val decoded = decoder.decodeFromString<ListApiKeysResponse>(bodyString)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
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
     * Same Result mapping as listKeysAsync, posting to /api-keys/create and decoding a
     * CreateApiKeyResponse.
     */
    suspend fun createKeyAsync(request: CreateApiKeyRequest): Result<CreateApiKeyResponse> {
        val tag = TAG
        val operation = "createKey"
        // Each call generates a new key, so calling again after a failure sends a different
        // Idempotency-Key.
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/create")
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // A failed capped read returns before the status check, exactly as in listKeysAsync.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = decoder.decodeFromString<CreateApiKeyResponse>(bodyString)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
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
     * Same Result mapping as listKeysAsync, posting to /api-keys/revoke and decoding into
     * BaseApiKeyResponse.
     */
    suspend fun revokeKeyAsync(request: RevokeApiKeyRequest): Result<BaseApiKeyResponse> {
        val tag = TAG
        val operation = "revokeKey"
        val key = IdempotencyKey.fresh()
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/api-keys/revoke")
            val response: HttpResponse = seldaroClient.request(url) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val bodyString = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            // Blank 2xx bodies fail with empty_response and the response status here as well.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = decoder.decodeFromString<BaseApiKeyResponse>(bodyString)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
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

}
