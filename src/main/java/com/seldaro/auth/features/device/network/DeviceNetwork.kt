/*
 * Sends device retrieve, create, update and delete requests as JSON POSTs to the REST endpoint
 * resolved for each operation key, in two styles that share the inherited HTTP client and decoder.
 * The callback methods pass the decoded response to onResult, or null on a blank body, a non-2xx
 * status or any caught failure, and attach a freshly generated Idempotency-Key to create, update
 * and delete. The Async methods return a Result instead, reading the body through a size-capped
 * reader and turning HTTP error bodies, blank bodies, decode failures, timeouts and I/O errors
 * into ApiError values. Both styles rethrow coroutine cancellation so the caller's scope stops
 * normally. The companion gives non-suspend access to the instance registered in Koin's root
 * scope.
 */
package com.seldaro.auth.features.device.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.device.network.DeviceCreateRequest
import com.seldaro.core.feature.device.network.DeviceCreateResponse
import com.seldaro.core.feature.device.network.DeviceDeleteRequest
import com.seldaro.core.feature.device.network.DeviceDeleteResponse
import com.seldaro.core.feature.device.network.DeviceRetrieveRequest
import com.seldaro.core.feature.device.network.DeviceRetrieveResponse
import com.seldaro.core.feature.device.network.DeviceUpdateRequest
import com.seldaro.core.feature.device.network.DeviceUpdateResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.core.annotation.KoinInternalApi
import org.koin.mp.KoinPlatform

/**
 * Declares no fields of its own; every method resolves its URL through SeldaroConfig.shared() on
 * each call, so a change in configuration applies from the next request on.
 */
class DeviceNetwork : BaseNetwork() {

    /**
     * Reports every outcome only through onResult, with null standing both for a JSON null body
     * and for every caught failure, so the caller cannot tell them apart; retrieveAsync keeps the
     * reason. No Idempotency-Key is sent for this read.
     */
    suspend fun retrieve(request: DeviceRetrieveRequest, onResult: (result: DeviceRetrieveResponse?) -> Unit) {
        // Resolved outside the try block, so an exception from the config lookup reaches the
        // caller instead of becoming a null result.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "RETRIEVE_DEVICE")
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Reads the whole body into memory with no size cap, unlike the Async methods, which
            // use readCappedResponseBody.
            val bodyString = response.bodyAsText()
            // Runs before the status check, so a blank error response yields null without the HTTP
            // error log line.
            if (bodyString.isBlank()) { onResult(null); return }
            // Logs only the length of the body, counted in characters of the decoded text, never
            // its content.
            SeldaroLogger.d("DeviceNetwork", "retrieve: response received, ${bodyString.length} bytes")

            // Any non-2xx status discards the body and reports null, so server error details are
            // not passed to the caller.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("DeviceNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // The nullable serializer lets a literal JSON null body decode to null rather than
            // fail; malformed JSON throws and ends in the catch block below, which also reports
            // null.
            onResult(
                decoder.decodeFromString(
                    DeviceRetrieveResponse.serializer().nullable,
                    bodyString,
                ),
            )
        } catch (e: Throwable) {
            // The java.util.concurrent CancellationException is the type kotlinx.coroutines uses
            // for cancellation on the JVM; without this rethrow, catching Throwable would swallow
            // cancellation and the coroutine would carry on as if the call had finished.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DeviceNetwork", "retrieve failed", e)
            onResult(null)
        }
    }


    /**
     * Internal, so only code in the same module can call it; otherwise the flow matches retrieve
     * apart from the Idempotency-Key header.
     */
    internal suspend fun create(request: DeviceCreateRequest, onResult: (result: DeviceCreateResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "CREATE_DEVICE")
        try {
            // Generated inside the try block, so a failure while creating the key is logged and
            // reported as null like a network failure.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                // Built anew for each call to create, so two separate calls with equal requests
                // carry different keys.
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            // As in retrieve, a blank body returns null before the status is looked at.
            if (bodyString.isBlank()) { onResult(null); return }
            SeldaroLogger.d("DeviceNetwork", "create: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("DeviceNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decodes with the nullable serializer, so a JSON null body is passed to onResult as
            // null.
            onResult(
                decoder.decodeFromString(
                    DeviceCreateResponse.serializer().nullable,
                    bodyString,
                ),
            )
        } catch (e: Throwable) {
            // Cancellation must escape before the generic handler; every other Throwable, Errors
            // included, becomes a logged null result.
            if (e is CancellationException) throw e
            SeldaroLogger.e("DeviceNetwork", "create failed", e)
            onResult(null)
        }
    }


    /**
     * Same flow as create against the UPDATE_DEVICE operation key, with its own fresh
     * Idempotency-Key per call.
     */
    suspend fun update(request: DeviceUpdateRequest, onResult: (result: DeviceUpdateResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "UPDATE_DEVICE")
        try {
            // A new key per call; it is not reused across separate invocations of update.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            if (bodyString.isBlank()) { onResult(null); return }
            SeldaroLogger.d("DeviceNetwork", "update: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("DeviceNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(
                decoder.decodeFromString(
                    DeviceUpdateResponse.serializer().nullable,
                    bodyString,
                ),
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("DeviceNetwork", "update failed", e)
            onResult(null)
        }
    }


    /**
     * Same flow as update against the DELETE_DEVICE operation key; a null result covers a failed
     * delete as well as a JSON null body.
     */
    suspend fun delete(request: DeviceDeleteRequest, onResult: (result: DeviceDeleteResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "DELETE_DEVICE")
        try {
            // Generated per call inside the try, matching create and update.
            val idemKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idemKey)
                setBody(request)
            }
            val bodyString = response.bodyAsText()
            if (bodyString.isBlank()) { onResult(null); return }
            SeldaroLogger.d("DeviceNetwork", "delete: response received, ${bodyString.length} bytes")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("DeviceNetwork", "delete: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            onResult(
                decoder.decodeFromString(
                    DeviceDeleteResponse.serializer().nullable,
                    bodyString,
                ),
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("DeviceNetwork", "delete failed", e)
            onResult(null)
        }
    }

    /** Non-suspend accessor resolving the shared instance from the Koin root scope. */
    @OptIn(KoinInternalApi::class)
    companion object {
        /**
         * Resolves the instance from the root scope, so the result is whatever the Koin definition
         * for DeviceNetwork provides; Koin throws if no such definition is registered.
         */
        fun shared(): DeviceNetwork {
            // Koin throws here if it has not been started, so this must not be called before Koin
            // is set up.
            val koin = KoinPlatform.getKoin()
            // scopeRegistry is marked internal in Koin, hence the opt-in.
            return koin.scopeRegistry.rootScope.get<DeviceNetwork>()
        }
    }


    /**
     * Returns Result instead of using a callback: success holds the decoded response, failure
     * holds an ApiError or the error from the capped body read, and only cancellation is thrown.
     */
    suspend fun retrieveAsync(request: DeviceRetrieveRequest): Result<DeviceRetrieveResponse> {
        val functionName = "retrieve"
        val tag = "DeviceNetwork"
        try {
            // Unlike the callback methods, URL resolution sits inside the try, so a config lookup
            // exception ends up as ApiError.Network in the catch-all handler.
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "RETRIEVE_DEVICE"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Captured once so that every error built below records the same HTTP status code.
            val status = response.status.value
            // getOrElse is inline, so the return inside the lambda leaves retrieveAsync itself and
            // hands the read failure to the caller unchanged rather than wrapping it.
            val bodyString = response.readCappedResponseBody(tag, functionName)
                .getOrElse { return Result.failure(it) }
            // Checked before the blank test, so a blank 500 response goes to apiErrorForErrorBody
            // with an empty body instead of becoming empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            // Reached only for 2xx statuses; for example a 204 with no body returns
            // ApiError.Server with code empty_response and httpCode 204.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            // The non-nullable serializer means a literal JSON null body fails to decode here and
            // is reported as decode_error.
            return try {
                val result = decoder.decodeFromString(
                    DeviceRetrieveResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Rethrown for the same reason as in the callback methods, so outer handlers never
            // wrap cancellation in a Result.
            throw e
        } catch (e: ResponseException) {
            // Covers a client set to throw on non-2xx statuses; on that path the in-method status
            // check is never reached and the helper builds the ApiError.
            return Result.failure(apiErrorForResponseException(e, tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of the broader handlers so a timeout is reported as ApiError.Timeout
            // rather than a generic network error.
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection resets, DNS failures and similar I/O problems become ApiError.Network
            // with code network_error, and the message falls back to a fixed text when the
            // exception has none.
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Catch-all for anything not matched above, including Errors and config lookup
            // failures, all reported as network_error.
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }


    /**
     * Same flow and error mapping as retrieveAsync against the CREATE_DEVICE operation key;
     * internal, so it is visible only within this module.
     */
    internal suspend fun createAsync(request: DeviceCreateRequest): Result<DeviceCreateResponse> {
        val functionName = "create"
        val tag = "DeviceNetwork"
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "CREATE_DEVICE"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read returns its failure as is, before the status or the body
            // content is examined.
            val bodyString = response.readCappedResponseBody(tag, functionName)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            // As in retrieveAsync, a 2xx response with only whitespace counts as blank and returns
            // empty_response.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            return try {
                val result = decoder.decodeFromString(
                    DeviceCreateResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that does not match DeviceCreateResponse is reported as
                // ApiError.Server with decode_error, keeping the success status as httpCode.
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }


    /**
     * Same flow as retrieveAsync against the UPDATE_DEVICE operation key, returning the decoded
     * DeviceUpdateResponse on success.
     */
    suspend fun updateAsync(request: DeviceUpdateRequest): Result<DeviceUpdateResponse> {
        val functionName = "update"
        val tag = "DeviceNetwork"
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "UPDATE_DEVICE"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyString = response.readCappedResponseBody(tag, functionName)
                .getOrElse { return Result.failure(it) }
            // Any status outside the 2xx range, including redirects the client did not follow, is
            // mapped from its body by apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            return try {
                val result = decoder.decodeFromString(
                    DeviceUpdateResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception message is logged and also copied into the ApiError message, so
                // callers see the parser detail.
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }


    /**
     * Same flow as retrieveAsync against the DELETE_DEVICE operation key; a successful Result
     * requires a non-blank body that decodes to DeviceDeleteResponse.
     */
    suspend fun deleteAsync(request: DeviceDeleteRequest): Result<DeviceDeleteResponse> {
        val functionName = "delete"
        val tag = "DeviceNetwork"
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/device/", "DELETE_DEVICE"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            val bodyString = response.readCappedResponseBody(tag, functionName)
                .getOrElse { return Result.failure(it) }
            // An error status whose body could not be read never gets here, because the capped
            // read failure has already returned.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$functionName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyString))
            }
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$functionName: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }
            // As in the other Async methods, a JSON null body is a decode failure here, unlike in
            // delete, where it becomes a null result.
            return try {
                val result = decoder.decodeFromString(
                    DeviceDeleteResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(tag, "$functionName: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$functionName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, functionName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$functionName timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$functionName I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e),
            )
        } catch (e: Throwable) {
            // Last resort handler, so the method returns a failed Result for every exception other
            // than cancellation.
            SeldaroLogger.e(tag, "$functionName failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e),
            )
        }
    }

}
