/*
 * Sends brand retrieve, create, update and delete requests as JSON POSTs to one inventory brand
 * path, telling them apart by the operation key given to the endpoint lookup. Each operation comes
 * in two forms. The callback form reports a decoded response or null, so every failure looks the
 * same to the caller. The Async form returns a Result whose failure carries an ApiError kind
 * (timeout, network, server, or one built from the error body). Both forms send a new
 * Idempotency-Key per call and rethrow coroutine cancellation rather than turning it into a
 * result.
 */
package com.seldaro.commerce.feature.inventory.brand.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.brand.network.CreateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.CreateBrandResponse
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandRequest
import com.seldaro.core.feature.inventory.brand.network.RetrieveBrandResponse
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandRequest
import com.seldaro.core.feature.inventory.brand.network.UpdateBrandResponse
import com.seldaro.core.feature.inventory.network.DeleteBrandRequest
import com.seldaro.core.feature.inventory.network.DeleteBrandResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import kotlinx.serialization.decodeFromString

import org.koin.mp.KoinPlatform

/**
 * Keeps no per-request state beyond the shared json instance, so concurrent calls on one instance
 * do not interfere through its own fields.
 */
internal class BrandNetwork : BaseNetwork(), IBrandNetwork {
    /**
     * Only the Async variants decode with this instance; the callback variants decode through
     * decoder instead.
     */
    val json = AppJson.json
    /**
     * Reports through onResult exactly once, with null for a blank body, a non-2xx status, a
     * decode failure or any thrown error other than cancellation.
     */
    override suspend fun retrieve(
        request: RetrieveBrandRequest,
        onResult: (RetrieveBrandResponse?) -> Unit
    ) {
        // Computed before the try, so an exception from the endpoint lookup propagates to the
        // caller instead of ending in onResult(null).
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "RETRIEVE_PRODUCT_BRAND")
        try {
            // A fresh key per call means a caller retry sends a different key, so the server
            // cannot treat the two requests as one.
            val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // The blank check comes before the status check, so a 500 with an empty body is logged
            // as a null payload, while a 500 with text is logged with its status; both give null.
            if (payload.isBlank()) {
    SeldaroLogger.e("BrandNetwork", "retrieve: null response or payload")
    onResult(null)
    return
}

SeldaroLogger.d("BrandNetwork", "retrieve: success")
if (!response.status.isSuccess()) {
    SeldaroLogger.e("BrandNetwork", "retrieve: HTTP ${response.status.value}")
    onResult(null)
    return
}
// Decoding to a nullable type means a body of literal JSON null is handed to onResult as null
// rather than raising an exception.
val decoded = decoder.decodeFromString<RetrieveBrandResponse?>(payload)
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation is rethrown so structured concurrency still stops the caller; without
            // this, a cancelled coroutine would carry on as if the call had returned null.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("BrandNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }
    /**
     * Follows the same steps and null-on-failure rule as retrieve, differing only in the operation
     * key and the request and response types.
     */
    override suspend fun create(
        request: CreateBrandRequest,
        onResult: (CreateBrandResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "CREATE_PRODUCT_BRAND")
        try {
            val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
    SeldaroLogger.e("BrandNetwork", "create: null response or payload")
    onResult(null)
    return
}

SeldaroLogger.d("BrandNetwork", "create: success")
if (!response.status.isSuccess()) {
    SeldaroLogger.e("BrandNetwork", "create: HTTP ${response.status.value}")
    onResult(null)
    return
}
val decoded = decoder.decodeFromString<CreateBrandResponse?>(payload)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("BrandNetwork", "create failed: ${e.message}", e)
            onResult(null)
        }
    }
    /**
     * Same flow as retrieve, using the UPDATE_PRODUCT_BRAND key; the caller cannot tell a
     * transport error from a server rejection, since both arrive as null.
     */
    override suspend fun update(
        request: UpdateBrandRequest,
        onResult: (UpdateBrandResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "UPDATE_PRODUCT_BRAND")
        try {
            val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
    SeldaroLogger.e("BrandNetwork", "update: null response or payload")
    onResult(null)
    return
}

SeldaroLogger.d("BrandNetwork", "update: success")
if (!response.status.isSuccess()) {
    SeldaroLogger.e("BrandNetwork", "update: HTTP ${response.status.value}")
    onResult(null)
    return
}
val decoded = decoder.decodeFromString<UpdateBrandResponse?>(payload)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("BrandNetwork", "update failed: ${e.message}", e)
            onResult(null)
        }
    }
    /**
     * Same flow as retrieve, using the DELETE_PRODUCT_BRAND key; the request is sent as a POST
     * with a JSON body like the other operations.
     */
    override suspend fun delete(
        request: DeleteBrandRequest,
        onResult: (DeleteBrandResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "DELETE_PRODUCT_BRAND")
        try {
            val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isBlank()) {
    SeldaroLogger.e("BrandNetwork", "delete: null response or payload")
    onResult(null)
    return
}

SeldaroLogger.d("BrandNetwork", "delete: success")
if (!response.status.isSuccess()) {
    SeldaroLogger.e("BrandNetwork", "delete: HTTP ${response.status.value}")
    onResult(null)
    return
}
val decoded = decoder.decodeFromString<DeleteBrandResponse?>(payload)
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("BrandNetwork", "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

/**
 * Returns success only for a 2xx status with a non-blank body that decodes to
 * RetrieveBrandResponse; every other outcome except cancellation becomes Result.failure holding an
 * ApiError.
 */
suspend fun retrieveAsync(
    request: RetrieveBrandRequest,
): Result<RetrieveBrandResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val TAG = "BrandNetwork"
    val opName = "retrieve"
    // Unlike the callback form, the endpoint lookup sits inside the try, so a failure there is
    // reported as a failed Result.
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "RETRIEVE_PRODUCT_BRAND")
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val status = response.status.value
        // getOrElse is inline, so the return inside the lambda leaves retrieveAsync itself with
        // the read error, and no later step runs.
        val payload = readCappedResponseBody(response, TAG, opName).getOrElse { err ->
            return Result.failure(err)
        }
        // Status is checked before blankness, so a 404 with an empty body becomes
        // apiErrorForErrorBody(404, "") rather than empty_response.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "$opName: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, payload))
        }
        // Only a 2xx can reach here, so an empty 204 yields ApiError.Server with code
        // empty_response and httpCode 204.
        if (payload.isBlank()) {
            SeldaroLogger.e(TAG, "$opName: blank response body")
            return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
        }
        // This inner try keeps decode errors apart from transport errors, so a malformed 2xx body
        // becomes a Server decode_error carrying the real status instead of a Network error.
        return try {
                // Decodes to a non-null type, so a body of literal JSON null fails here and is
                // reported as decode_error.
                val decoded = json.decodeFromString<RetrieveBrandResponse>(payload)
                SeldaroLogger.d(TAG, "$opName: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
            }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Checked first, before the general Throwable clause, so cancellation is never wrapped in
        // a failed Result.
        throw e
    } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
        // Listed ahead of the IOException and Throwable clauses so that a request timeout gets its
        // own ApiError.Timeout instead of a generic network error.
        SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
        return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: io.ktor.client.plugins.ResponseException) {
        // Handles a ResponseException if the client raises one for a bad status;
        // apiErrorForResponseException builds the ApiError, and no log line is written here.
        return Result.failure(apiErrorForResponseException(e, TAG, opName))
    } catch (e: java.io.IOException) {
        // I/O failures such as dropped connections become ApiError.Network with code
        // network_error, and the message falls back to a fixed text when the exception has none.
        SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        // Catch-all for anything not matched above; it also reports network_error, so this code
        // alone does not tell it apart from an I/O failure.
        SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
    }
}
/**
 * Same mapping as retrieveAsync for creation, but declared internal, so only this module can call
 * it, unlike the other Async variants.
 */
internal suspend fun createAsync(
    request: CreateBrandRequest,
): Result<CreateBrandResponse> {
    // Created outside the try and used only once, so each createAsync call sends its own key.
    val idempotencyKey = IdempotencyKey.fresh()
    val TAG = "BrandNetwork"
    val opName = "create"
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "CREATE_PRODUCT_BRAND")
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val status = response.status.value
        val payload = readCappedResponseBody(response, TAG, opName).getOrElse { err ->
            return Result.failure(err)
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "$opName: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, payload))
        }
        if (payload.isBlank()) {
            SeldaroLogger.e(TAG, "$opName: blank response body")
            return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
        }
        return try {
                val decoded = json.decodeFromString<CreateBrandResponse>(payload)
                SeldaroLogger.d(TAG, "$opName: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
            }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
        SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
        return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: io.ktor.client.plugins.ResponseException) {
        return Result.failure(apiErrorForResponseException(e, TAG, opName))
    } catch (e: java.io.IOException) {
        SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
    }
}
/**
 * Same flow as retrieveAsync, using the UPDATE_PRODUCT_BRAND key and UpdateBrandResponse for
 * decoding.
 */
suspend fun updateAsync(
    request: UpdateBrandRequest,
): Result<UpdateBrandResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val TAG = "BrandNetwork"
    val opName = "update"
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "UPDATE_PRODUCT_BRAND")
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val status = response.status.value
        val payload = readCappedResponseBody(response, TAG, opName).getOrElse { err ->
            return Result.failure(err)
        }
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "$opName: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, payload))
        }
        if (payload.isBlank()) {
            SeldaroLogger.e(TAG, "$opName: blank response body")
            return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
        }
        return try {
                val decoded = json.decodeFromString<UpdateBrandResponse>(payload)
                SeldaroLogger.d(TAG, "$opName: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
            }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
        SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
        return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: io.ktor.client.plugins.ResponseException) {
        return Result.failure(apiErrorForResponseException(e, TAG, opName))
    } catch (e: java.io.IOException) {
        SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
    }
}
/**
 * Same flow as retrieveAsync, using the DELETE_PRODUCT_BRAND key; a successful delete still needs
 * a non-blank body that decodes, or it fails with empty_response or decode_error.
 */
suspend fun deleteAsync(
    request: DeleteBrandRequest,
): Result<DeleteBrandResponse> {
    val idempotencyKey = IdempotencyKey.fresh()
    val TAG = "BrandNetwork"
    val opName = "delete"
    try {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/brand/", "DELETE_PRODUCT_BRAND")
        val response = seldaroClient.post(endpoint) {
            contentType(ContentType.Application.Json)
            header("Idempotency-Key", idempotencyKey)
            setBody(request)
        }
        val status = response.status.value
        val payload = readCappedResponseBody(response, TAG, opName).getOrElse { err ->
            return Result.failure(err)
        }
        // Any status outside 2xx, for example 409, returns apiErrorForErrorBody(409, payload)
        // without any attempt to decode a DeleteBrandResponse.
        if (!response.status.isSuccess()) {
            SeldaroLogger.e(TAG, "$opName: HTTP error ($status)")
            return Result.failure(apiErrorForErrorBody(status, payload))
        }
        if (payload.isBlank()) {
            SeldaroLogger.e(TAG, "$opName: blank response body")
            return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
        }
        return try {
                // Reached only with a 2xx status and a non-blank payload, so any failure here is
                // about the body's shape, not the transport.
                val decoded = json.decodeFromString<DeleteBrandResponse>(payload)
                SeldaroLogger.d(TAG, "$opName: success")
                Result.success(decoded)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (@Suppress("TooGenericExceptionCaught") e: Exception) {
                SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
            }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
        // The message falls back to "Request timed out" when the timeout exception carries none.
        SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
        return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: io.ktor.client.plugins.ResponseException) {
        return Result.failure(apiErrorForResponseException(e, TAG, opName))
    } catch (e: java.io.IOException) {
        SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
    } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
        SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
        return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
    }
}

    /**
     * Gives callers access to the instance without constructor injection, through the global Koin
     * container.
     */
    companion object {
        fun shared(): BrandNetwork {
            // Requires Koin to be started and BrandNetwork to be registered; otherwise get throws,
            // and no fallback instance is created here.
            return KoinPlatform.getKoin().get<BrandNetwork>()
        }
    }
}
