/*
 * Sends inventory size requests (retrieve, create, update, delete) as JSON POSTs to endpoints that
 * SeldaroConfig builds from one shared path and a per-operation key, then decodes the reply. Each
 * operation comes in two forms: a callback form from ISizeNetwork that reports any failure as a
 * single null, and a Result form that maps each kind of failure to an ApiError. Both forms use
 * seldaroClient, the json decoder and TAG, and both rethrow CancellationException so that
 * coroutine cancellation never becomes an error value. Callers reach the instance through
 * shared(), which needs a SizeNetwork binding registered in Koin first.
 */
package com.seldaro.commerce.feature.inventory.network.size

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteSizeRequest
import com.seldaro.core.feature.inventory.network.DeleteSizeResponse
import com.seldaro.core.feature.inventory.size.network.CreateSizeRequest
import com.seldaro.core.feature.inventory.size.network.CreateSizeResponse
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeRequest
import com.seldaro.core.feature.inventory.size.network.RetrieveSizeResponse
import com.seldaro.core.feature.inventory.size.network.UpdateSizeRequest
import com.seldaro.core.feature.inventory.size.network.UpdateSizeResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Holds no per-request state, so one instance can serve concurrent calls; the four callback
 * methods and the four Async methods differ only in request type, response type and endpoint key.
 */
class SizeNetwork : ISizeNetwork {

    /**
     * The shared AppJson decoder, used for every response in this class.
     */
    val json = AppJson.json

    /**
     * Calls onResult exactly once on every path that does not throw: a blank body, a non-2xx
     * status or any exception before decoding finishes gives null, and otherwise it gets the
     * decoded value. Exceptions are caught, logged and turned into null rather than passed to the
     * caller, except for cancellation and anything thrown by onResult itself.
     */
    override suspend fun retrieve(
        request: RetrieveSizeRequest,
        onResult: (RetrieveSizeResponse?) -> Unit
    ) {
        // Each operation pairs the same path with its own key, so the key picks which endpoint is
        // used.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/size/", "RETRIEVE_PRODUCT_SIZE")
        // Records whether onResult has already received a decoded value, so the catch block can
        // tell a failure in the request from a failure inside the caller's callback.
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            // The blank check runs before the status check, so a 500 with an empty body is logged
            // here as a missing payload, while a 500 with a body goes on to the status check
            // below.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
                return
            }
            // Reached for any non-blank body, whatever the status, so this debug line does not by
            // itself mean a 2xx reply.
            SeldaroLogger.d(TAG, "retrieve: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable type argument lets the decoder return null instead of failing, and in
            // that case onResult receives null even though delivered is set.
            val decoded = json.decodeFromString<RetrieveSizeResponse?>(body)
            // Set after decoding and before the callback: a decode exception still ends in
            // onResult(null), but an exception from onResult is rethrown below and does not lead
            // to a second call.
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Without this check, an exception thrown by the caller's callback would land here and
            // trigger onResult(null) after a value had already been delivered.
            if (delivered) throw e
            // Rethrowing keeps structured cancellation working; logging it and returning null
            // would let the coroutine carry on as if the request had failed normally.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using CreateSizeRequest and the CREATE_PRODUCT_SIZE key, with one
     * onResult call on every non-throwing path.
     */
    override suspend fun create(
        request: CreateSizeRequest,
        onResult: (CreateSizeResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/size/", "CREATE_PRODUCT_SIZE")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "create: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<CreateSizeResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using UpdateSizeRequest and the UPDATE_PRODUCT_SIZE key.
     */
    override suspend fun update(
        request: UpdateSizeRequest,
        onResult: (UpdateSizeResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/size/", "UPDATE_PRODUCT_SIZE")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<UpdateSizeResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using DeleteSizeRequest and the DELETE_PRODUCT_SIZE key, sent as a
     * POST like the other operations.
     */
    override suspend fun delete(
        request: DeleteSizeRequest,
        onResult: (DeleteSizeResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/inventory/size/", "DELETE_PRODUCT_SIZE")
        var delivered = false
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d(TAG, "delete: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            val decoded = json.decodeFromString<DeleteSizeResponse?>(body)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (delivered) throw e
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Returns success only for a 2xx reply whose non-blank body decodes to a non-null
     * RetrieveSizeResponse. Every other outcome becomes a failure carrying an ApiError: the
     * body-read error, an error mapped from the body by status, empty_response, decode_error, a
     * mapped ResponseException, Timeout, or Network. Only CancellationException escapes.
     */
    suspend fun retrieveAsync(
        request: RetrieveSizeRequest
    ): Result<RetrieveSizeResponse> {
        val op = "retrieve"
        return try {
            // Resolving the URL inside the try means that a config failure is reported as a
            // Network failure instead of being thrown.
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/size/", "RETRIEVE_PRODUCT_SIZE")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            // The status is captured before the body is read so that it can be attached to the
            // Server errors built below.
            val status = response.status.value
            // getOrElse is inline, so this return leaves retrieveAsync itself and passes the
            // body-read failure through unchanged. The capped read bounds how much of the response
            // is held in memory.
            val body = readCappedResponseBody(
                response,
                TAG,
                op
            ).getOrElse { return Result.failure(it) }

            // Unlike the callback form, this method checks the status before checking for a blank
            // body, so a 404 with an empty body still goes to apiErrorForErrorBody(404, "") and
            // not to empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // For example, a 200 whose body is only whitespace ends here as
            // ApiError.Server("empty_response", …, 200).
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner try separates decode failures, which arrive after a 2xx and become Server
            // errors with that status, from transport failures, which the outer catches map to
            // Network.
            try {
                // The response type is non-null here, so a body that decodes to null fails and
                // becomes decode_error, where the callback form would deliver null.
                val decoded = json.decodeFromString<RetrieveSizeResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same contract as retrieveAsync, using CreateSizeRequest, the CREATE_PRODUCT_SIZE key and the
     * op label "create" in logs.
     */
    suspend fun createAsync(
        request: CreateSizeRequest
    ): Result<CreateSizeResponse> {
        val op = "create"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/size/", "CREATE_PRODUCT_SIZE")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val status = response.status.value
            val body = readCappedResponseBody(
                response,
                TAG,
                op
            ).getOrElse { return Result.failure(it) }

            // The status is checked first, so any non-2xx reply, blank or not, is mapped by
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that fails to decode returns decode_error with the 2xx status attached.
            try {
                val decoded = json.decodeFromString<CreateSizeResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same contract as retrieveAsync, using UpdateSizeRequest, the UPDATE_PRODUCT_SIZE key and the
     * op label "update".
     */
    suspend fun updateAsync(
        request: UpdateSizeRequest
    ): Result<UpdateSizeResponse> {
        val op = "update"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/size/", "UPDATE_PRODUCT_SIZE")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val status = response.status.value
            val body = readCappedResponseBody(
                response,
                TAG,
                op
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The inner cancellation catch below must come before the Exception catch for the same
            // reason as in retrieveAsync.
            try {
                val decoded = json.decodeFromString<UpdateSizeResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Same contract as retrieveAsync, using DeleteSizeRequest, the DELETE_PRODUCT_SIZE key and the
     * op label "delete"; a 2xx reply still needs a non-blank body that decodes.
     */
    suspend fun deleteAsync(
        request: DeleteSizeRequest
    ): Result<DeleteSizeResponse> {
        val op = "delete"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/inventory/size/", "DELETE_PRODUCT_SIZE")

            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val status = response.status.value
            val body = readCappedResponseBody(
                response,
                TAG,
                op
            ).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A delete that answers 204 with no body ends here as empty_response rather than as
            // success.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<DeleteSizeResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * TAG labels every log line from this class, and it is passed to the shared helpers so their
     * logs carry the same label.
     */
    companion object {
        private const val TAG = "SizeNetwork"
        /**
         * Looks the instance up in the global Koin container on every call; whether it returns the
         * same object each time depends on how SizeNetwork is registered, and the lookup throws if
         * no binding exists.
         */
        fun shared(): SizeNetwork = KoinPlatform.getKoin().get<SizeNetwork>()
    }
}
