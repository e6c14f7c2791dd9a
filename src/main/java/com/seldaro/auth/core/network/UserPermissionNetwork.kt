/*
 * Sends user-permission create, update, delete and retrieve requests as JSON POSTs to endpoints
 * resolved through SeldaroConfig, using the shared seldaroClient and the inherited decoder. Every
 * operation has two forms. A callback method hands its response model, or null, to onResult. An
 * Async method returns a Result whose failures are ApiError values or errors passed through from
 * readCappedResponseBody and apiErrorForResponseException. Both forms rethrow coroutine
 * cancellation instead of reporting it, and create, update and delete attach an Idempotency-Key
 * header while retrieve does not.
 */
package com.seldaro.auth.core.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.CreateUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.DeleteUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.RetrieveUserPermissionResponse
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionRequest
import com.seldaro.core.feature.access.permission.network.UpdateUserPermissionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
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
import kotlinx.serialization.builtins.nullable

/**
 * Network implementation for UserPermission domain operations.
 *
 * Callback-based ([onResult]) variants report null on failure.
 * Async variants return [Result].
 */
class UserPermissionNetwork : BaseNetwork() {

    /**
     * shared() builds nothing itself; it returns whatever SeldaroKoin.get() resolves for
     * UserPermissionNetwork, so callers depend on that binding being registered.
     */
    companion object {
        /** Resolves the instance registered in Koin. */
        fun shared(): UserPermissionNetwork = SeldaroKoin.get()
    }

    /**
     * Creates a single user permission.
     *
     * @param request Full create request
     * @param onResult Callback with response or null on failure
     */
    suspend fun create(request: CreateUserPermissionRequest, onResult: (CreateUserPermissionResponse?) -> Unit) {
        // tag and operation are used only in log messages, producing lines such as "create: HTTP
        // 404".
        val tag = "UserPermissionNetwork"
        val operation = "create"
        // The endpoint is resolved before the try block, so an exception from
        // SeldaroConfig.shared() or getRestApiEndPointFor propagates to the caller instead of
        // becoming onResult(null). All four operations pass the same path and differ only in the
        // second argument, e.g. "user_permission.create".
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.create")

        try {
            // The key is taken inside this call and never exposed, so a caller cannot resend an
            // earlier attempt's key by invoking create again.
            val operationKey = IdempotencyKey.fresh()

            val client: HttpClient = seldaroClient

            // Every operation uses POST, including retrieve and delete, and the request object
            // becomes the JSON body through setBody.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }

            // bodyAsText reads the whole body into memory, unlike the readCappedResponseBody call
            // used by the Async variants.
            val bodyString = response.bodyAsText()

            // The blank check runs before the status check, so a non-2xx response with an empty
            // body is logged as a blank body, not with its HTTP status. Either way the caller
            // receives null.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: received blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "$operation: response received, ${bodyString.length} bytes")

            // isSuccess accepts 200 through 299. For example, a 404 carrying an error JSON body
            // reaches this point, is logged as "create: HTTP 404" and reported as null, so the
            // error body is never surfaced to the caller.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding with the nullable serializer means a body of literal JSON null yields
            // onResult(null), which looks the same as a failure. Malformed JSON throws and falls
            // into the Throwable catch below, which also reports null.
            val json = decoder
            val responseModel = json.decodeFromString(CreateUserPermissionResponse.serializer().nullable, bodyString)

            onResult(responseModel)

        } catch (e: CancellationException) {
            // Cancellation is rethrown before the catch-all so a cancelled coroutine stops instead
            // of invoking onResult(null). On the JVM this java.util.concurrent class is the one
            // kotlinx.coroutines uses for cancellation.
            throw e
        } catch (e: Throwable) {
            // Every other Throwable, whether a connection error, a timeout or a decode failure, is
            // logged with its stack trace and mapped to null, so callers of the callback form
            // cannot tell causes apart.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Updates a single user permission.
     *
     * @param request Full update request
     * @param onResult Callback with response or null on failure
     */
    suspend fun update(request: UpdateUserPermissionRequest, onResult: (UpdateUserPermissionResponse?) -> Unit) {
        val tag = "UserPermissionNetwork"
        val operation = "update"
        // Update follows the same steps as create against the same path, keyed
        // "user_permission.update"; only the request and response types differ.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.update")

        try {
            val operationKey = IdempotencyKey.fresh()

            val client: HttpClient = seldaroClient

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }

            val bodyString = response.bodyAsText()

            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: received blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "$operation: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = decoder
            val responseModel = json.decodeFromString(UpdateUserPermissionResponse.serializer().nullable, bodyString)

            onResult(responseModel)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Deletes a single user permission.
     *
     * @param request Full delete request
     * @param onResult Callback with response or null on failure
     */
    suspend fun delete(request: DeleteUserPermissionRequest, onResult: (DeleteUserPermissionResponse?) -> Unit) {
        val tag = "UserPermissionNetwork"
        val operation = "delete"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.delete")

        try {
            // Delete also carries an Idempotency-Key, so the header is present on every mutating
            // callback call.
            val operationKey = IdempotencyKey.fresh()

            val client: HttpClient = seldaroClient

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }

            val bodyString = response.bodyAsText()

            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: received blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "$operation: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = decoder
            val responseModel = json.decodeFromString(DeleteUserPermissionResponse.serializer().nullable, bodyString)

            onResult(responseModel)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Retrieves a single user permission.
     *
     * @param request Full retrieve request
     * @param onResult Callback with response or null on failure
     */
    suspend fun retrieve(request: RetrieveUserPermissionRequest, onResult: (RetrieveUserPermissionResponse?) -> Unit) {
        val tag = "UserPermissionNetwork"
        val operation = "retrieve"
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.retrieve")

        try {
            val client: HttpClient = seldaroClient

            // Retrieve takes no idempotency key and sends no such header, unlike the other three
            // operations.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            val bodyString = response.bodyAsText()

            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: received blank response body")
                onResult(null)
                return
            }

            SeldaroLogger.d(tag, "$operation: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val json = decoder
            val responseModel = json.decodeFromString(RetrieveUserPermissionResponse.serializer().nullable, bodyString)

            onResult(responseModel)

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Async variant of [create] returning [Result] — 2xx body-decode failures surface as
     * [ApiError.Server] with a `decode_error` code; cancellation rethrows.
     */
    suspend fun createAsync(request: CreateUserPermissionRequest): Result<CreateUserPermissionResponse> {
        val tag = "UserPermissionNetwork"
        val operation = "create"
        // The key and decoder are obtained before the try, so an exception from
        // IdempotencyKey.fresh() escapes to the caller rather than becoming a Result.failure.
        val operationKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val client = seldaroClient
            // Unlike the callback form, endpoint resolution sits inside the try, so a
            // configuration failure here comes back as ApiError.Network through the final catch.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.create")
            // Exceptions thrown by post are sorted by the outer catches. ResponseException goes
            // through apiErrorForResponseException, and HttpRequestTimeoutException becomes
            // ApiError.Timeout. Any other IOException or Throwable becomes ApiError.Network with
            // code network_error. The timeout catch has to precede the IOException one, since
            // Ktor's HttpRequestTimeoutException extends IOException.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }
            // The numeric status is captured before the body is read so it can be attached to each
            // ApiError.Server built below.
            val status = response.status.value
            // If reading the capped body fails, that Result's own error is returned unchanged,
            // before the status is examined. The non-local return inside getOrElse exits
            // createAsync directly.
            val raw = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            // Status is checked before blankness here, the reverse of the callback form. For
            // example, a 500 with an empty body goes to apiErrorForErrorBody(500, "") rather than
            // becoming empty_response.
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$operation: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            // Only a 2xx reaches this check. For example, a 204 with no body fails as
            // ApiError.Server("empty_response", …, 204), so a server that answers with no content
            // never produces a success here.
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$operation: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status)) }
            // The non-null serializer is used, so a JSON null body throws and becomes decode_error
            // instead of a null success. The inner cancellation catch must precede catch
            // (Exception) because CancellationException is itself an Exception.
            return try { val decoded = json.decodeFromString(CreateUserPermissionResponse.serializer(), raw); SeldaroLogger.d(tag, "$operation: success"); Result.success(decoded) }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)) }
        }
        catch (ce: CancellationException) { throw ce }
        catch (e: ResponseException) { return Result.failure(e.apiErrorForResponseException(tag, operation)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$operation failed: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e)) }
    }

    /**
     * Async variant of update with the same error mapping as createAsync. Read failures pass
     * through, non-2xx goes to apiErrorForErrorBody, a blank 2xx becomes empty_response and an
     * undecodable 2xx becomes decode_error. Thrown errors map to Timeout or Network.
     */
    suspend fun updateAsync(request: UpdateUserPermissionRequest): Result<UpdateUserPermissionResponse> {
        val tag = "UserPermissionNetwork"
        val operation = "update"
        val operationKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.update")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }
            val status = response.status.value
            val raw = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$operation: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$operation: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status)) }
            return try { val decoded = json.decodeFromString(UpdateUserPermissionResponse.serializer(), raw); SeldaroLogger.d(tag, "$operation: success"); Result.success(decoded) }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)) }
        }
        catch (ce: CancellationException) { throw ce }
        catch (e: ResponseException) { return Result.failure(e.apiErrorForResponseException(tag, operation)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$operation failed: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e)) }
    }

    /**
     * Async variant of delete, step for step the same as updateAsync. A change to error mapping
     * has to be repeated in all four Async methods to keep callers' handling consistent.
     */
    suspend fun deleteAsync(request: DeleteUserPermissionRequest): Result<DeleteUserPermissionResponse> {
        val tag = "UserPermissionNetwork"
        val operation = "delete"
        val operationKey = IdempotencyKey.fresh()
        val json = decoder
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.delete")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", operationKey)
                setBody(request)
            }
            val status = response.status.value
            val raw = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$operation: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$operation: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status)) }
            return try { val decoded = json.decodeFromString(DeleteUserPermissionResponse.serializer(), raw); SeldaroLogger.d(tag, "$operation: success"); Result.success(decoded) }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)) }
        }
        catch (ce: CancellationException) { throw ce }
        catch (e: ResponseException) { return Result.failure(e.apiErrorForResponseException(tag, operation)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$operation failed: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e)) }
    }

    /**
     * Async variant of retrieve. Unlike the other three it sends no Idempotency-Key, so only the
     * decoder is taken outside the try.
     */
    suspend fun retrieveAsync(request: RetrieveUserPermissionRequest): Result<RetrieveUserPermissionResponse> {
        val tag = "UserPermissionNetwork"
        val operation = "retrieve"
        val json = decoder
        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/user-permission/", "user_permission.retrieve")
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val raw = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) { SeldaroLogger.e(tag, "$operation: HTTP error ($status)"); return Result.failure(apiErrorForErrorBody(status, raw)) }
            if (raw.isBlank()) { SeldaroLogger.e(tag, "$operation: blank response body"); return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status)) }
            // The decode_error message embeds the decoder's exception text, so callers see the
            // parsing detail inside the ApiError message.
            return try { val decoded = json.decodeFromString(RetrieveUserPermissionResponse.serializer(), raw); SeldaroLogger.d(tag, "$operation: success"); Result.success(decoded) }
            catch (ce: CancellationException) { throw ce }
            catch (e: Exception) { SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e); Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)) }
        }
        catch (ce: CancellationException) { throw ce }
        catch (e: ResponseException) { return Result.failure(e.apiErrorForResponseException(tag, operation)) }
        catch (e: HttpRequestTimeoutException) { SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e); return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)) }
        catch (e: IOException) { SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e)) }
        catch (e: Throwable) { SeldaroLogger.e(tag, "$operation failed: ${e.message}", e); return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e)) }
    }

}
