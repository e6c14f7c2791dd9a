/*
 * Sends JSON POST requests for storage location create, update, delete, retrieve and
 * list-by-warehouse or list-by-zone operations to actions under "/api/storage-location/", and
 * decodes the replies in two styles. The callback methods read the body as text, drop blank or
 * non-2xx replies, decode through decoder and pass the decoded object or null to onResult. The
 * *Async methods read the body through readCappedResponseBody, decode with the json field and
 * return a Result whose failures are ApiError values. Every method sends a freshly generated
 * Idempotency-Key header and rethrows coroutine cancellation instead of reporting it. Instances
 * are resolved from Koin through shared().
 */
package com.seldaro.commerce.feature.inventory.location.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.CreateStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.UpdateStorageLocationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.DeleteStorageLocationResponse
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationResponse
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.decodeFromString
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByWarehouseRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsByZoneRequest
import com.seldaro.core.feature.inventory.location.network.RetrieveStorageLocationsResponse
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.request.request

// Posts storage location requests and passes the decoded result, or null, to a callback.
class StorageLocationNetwork : BaseNetwork(), IStorageLocationNetwork {

    companion object {
        /**
         * Resolves the instance from the global Koin container, so the class must be registered in
         * a Koin module before the first call, or Koin throws; whether repeated calls return one
         * instance depends on how that module declares it.
         */
        fun shared(): StorageLocationNetwork = KoinPlatform.getKoin().get()








    }

    /**
     * Used only by the Result-returning *Async methods; the callback methods decode through
     * decoder instead, so a change to these JSON settings does not reach them.
     */
    private val json: Json = AppJson.json

    /**
     * The steps run in a fixed order: endpoint lookup, POST with a fresh key, blank-body check,
     * status check, decode. Every early exit and every non-cancellation failure caught before
     * delivery ends in onResult(null), so the caller cannot tell an HTTP error, an empty body and
     * a decode failure apart; createAsync keeps those causes apart.
     */
    override suspend fun create(
        request: CreateStorageLocationRequest?,
        onResult: (response: CreateStorageLocationResponse?) -> Unit
    ) {
        // Resolved outside the try, so an exception from SeldaroConfig propagates to the caller
        // and onResult is never called for that invocation.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "create")
        // Stays false on the blank-body and HTTP-error paths, which call onResult themselves, so a
        // decode exception still leads to onResult(null) in the catch block.
        var resultDelivered = false
        try {
            // A new key per invocation, so two calls with an identical request carry different
            // keys.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read in full as text before the status is examined; both checks below work on this
            // string.
            val body = response.bodyAsText()
            // Checked before the status, so a non-2xx reply with an empty body, e.g. a 500 with no
            // content, is logged as a missing payload instead of with its HTTP code; both cases
            // give onResult(null).
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: null response or payload")
                onResult(null)
                return
            }
            // Written for any non-blank body before the status is known, so it also appears for
            // non-2xx replies that carry a body.
            SeldaroLogger.d("StorageLocationNetwork", "create: success")
            // A 404 with a JSON error body lands here: the code is logged and onResult receives
            // null; the error body itself is not parsed.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "create: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // Decoding as a nullable type lets a literal "null" body reach onResult as null. If
            // onResult throws here, the catch logs it without calling onResult again.
            val decoded = decoder.decodeFromString<CreateStorageLocationResponse?>(body)
            resultDelivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Cancellation must propagate so the coroutine ends as cancelled; without this line
            // the catch-all would swallow it and call onResult(null) for a cancelled call.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StorageLocationNetwork", "create failed: ${e.message}", e)
            // A failure from the POST, the body read or decoding leaves the flag false, so the
            // caller still gets exactly this null.
            if (!resultDelivered) onResult(null)
        }
    }

    /**
     * Follows the same steps as create against the "update" action, with the same null-on-failure
     * contract for onResult.
     */
    override suspend fun update(
        request: UpdateStorageLocationRequest?,
        onResult: (response: UpdateStorageLocationResponse?) -> Unit
    ) {
        // Outside the try, like in create, so a configuration failure here escapes without calling
        // onResult.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "update")
        var resultDelivered = false
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // Blank means empty or whitespace only; such a reply never reaches the status check or
            // the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "update: null response or payload")
                onResult(null)
                return
            }
            SeldaroLogger.d("StorageLocationNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The nullable target type lets the JSON text null decode to null, which is then
            // delivered with the flag already set.
            val decoded = decoder.decodeFromString<UpdateStorageLocationResponse?>(body)
            resultDelivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Kept first in the catch block so cancellation is never logged as a failure or
            // answered with null.
            if (e is CancellationException) throw e
            SeldaroLogger.e("StorageLocationNetwork", "update failed: ${e.message}", e)
            if (!resultDelivered) onResult(null)
        }
    }


    /**
     * Same flow as create against the "delete" action, written as a when; the non-2xx branch
     * returns from inside the else arm, so nothing runs after the when on that path.
     */
    override suspend fun delete(
        request: DeleteStorageLocationRequest?,
        onResult: (response: DeleteStorageLocationResponse?) -> Unit
    ) {
        val logTag = "StorageLocationNetwork"
        // The endpoint is built before the try, so a lookup failure reaches the caller as an
        // exception instead of onResult(null).
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "delete")
        var resultDelivered = false
        try {
            // Per-call idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)

                }
            // Read before the status check, so even an error reply's body is fetched in full.
            val responseBody = httpResponse.bodyAsText()
            when {
                // Catches e.g. a 204 No Content reply: although 2xx, its empty body takes this
                // branch and yields onResult(null).
                responseBody.isBlank() -> {
                    SeldaroLogger.e(logTag, "delete: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(logTag, "delete: success")

                    // Example: a 409 reply with a non-blank body passes the branch above, logs
                    // "delete: success" at debug, then ends here with onResult(null).
                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "delete: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    val resposePayload = decoder.decodeFromString<DeleteStorageLocationResponse?>(responseBody)

                    // Set right before the hand-off so that an exception thrown inside onResult is
                    // not answered with a second, null callback.
                    resultDelivered = true
                    onResult(resposePayload)
                }
            }
        } catch (e: Throwable) {
            // Rethrown before logging so a cancelled delete leaves no error log entry and no
            // callback.
            if (e is CancellationException) throw e
            SeldaroLogger.e(logTag, "delete failed: ${e.message}", e)
            if (!resultDelivered) onResult(null)
        }
    }

    /**
     * Identical to delete except for the action segment and log labels.
     */
    override suspend fun retrieve(
        request: RetrieveStorageLocationRequest?,
        onResult: (response: RetrieveStorageLocationResponse?) -> Unit
    ) {
        val logTag = "StorageLocationNetwork"
        // The server action is "get", while logs use "retrieve"; searching logs by endpoint name
        // will not find these lines.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
        var resultDelivered = false
        try {
            // Per-call idempotency key.
            val idempotencyKey = IdempotencyKey.fresh()

            val httpResponse: HttpResponse =
                seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)

                }
            // Whitespace-only text counts as blank too, so a body of only a newline gives
            // onResult(null).
            val responseBody = httpResponse.bodyAsText()
            when {
                responseBody.isBlank() -> {
                    SeldaroLogger.e(logTag, "retrieve: null response or payload")
                    onResult(null)
                }

                else -> {
                    SeldaroLogger.d(logTag, "retrieve: success")

                    if (!httpResponse.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "retrieve: HTTP ${httpResponse.status.value}")
                        onResult(null)
                        return
                    }

                    // A JSON null body decodes to null here and is treated as delivered, so the
                    // catch block will not call onResult again.
                    val resposePayload = decoder.decodeFromString<RetrieveStorageLocationResponse?>(responseBody)

                    resultDelivered = true
                    onResult(resposePayload)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e(logTag, "retrieve failed: ${e.message}", e)
            // Only reached with the flag false when the failure happened before onResult was
            // handed the decoded value.
            if (!resultDelivered) onResult(null)
        }
    }


    /**
     * Same flow as create against the "list-by-warehouse" action; cancellation is caught in its
     * own clause instead of by a type check, with the same effect.
     */
    override suspend fun listByWarehouse(
        request: RetrieveStorageLocationsByWarehouseRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        // Resolved before the try, so an exception from SeldaroConfig is not turned into
        // onResult(null).
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/storage-location/", "list-by-warehouse")
        var resultDelivered = false

        try {
            // ✅ 1. Auto-generate Idempotency Key
            val idempotencyKey = IdempotencyKey.fresh()

            // ✅ 2. Apply header and JSON body
            val response: HttpResponse =
                seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseString = response.bodyAsText()

            // An empty reply never reaches decoding; the caller sees null, just as for an HTTP
            // error.
            if (responseString.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByWarehouse: success")

            // Example: a 500 with a JSON error body logs "listByWarehouse: HTTP 500" and hands
            // null to onResult.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding is nullable, so the body text null produces a null list response rather
            // than an exception.
            val typedValue =
                decoder.decodeFromString<RetrieveStorageLocationsResponse?>(
                    responseString
                )

            resultDelivered = true
            onResult(typedValue)

        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("StorageLocationNetwork", "listByWarehouse failed: ${e.message}", e)
            if (!resultDelivered) onResult(null)
        }
    }

    /**
     * Same flow as listByWarehouse against the "list-by-zone" action.
     */
    override suspend fun listByZone(
        request: RetrieveStorageLocationsByZoneRequest?,
        onResult: (RetrieveStorageLocationsResponse?) -> Unit
    ) {
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/storage-location/", "list-by-zone")
        var resultDelivered = false

        try {
            // ✅ 1. Auto-generate Idempotency Key
            val idempotencyKey = IdempotencyKey.fresh()

            // ✅ 2. Apply header and JSON body
            val response: HttpResponse =
                seldaroClient.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

            val responseString = response.bodyAsText()

            // Blank replies are reported before the status, so an empty 502 is logged as a missing
            // payload, not as HTTP 502.
            if (responseString.isBlank()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByZone: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("StorageLocationNetwork", "listByZone: success")

            if (!response.status.isSuccess()) {
                SeldaroLogger.e("StorageLocationNetwork", "listByZone: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            val typedValue =
                decoder.decodeFromString<RetrieveStorageLocationsResponse?>(
                    responseString
                )

            resultDelivered = true
            onResult(typedValue)

        } catch (ce: CancellationException) {
            // Rethrowing keeps structured cancellation intact; the callback is skipped for a
            // cancelled call.
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("StorageLocationNetwork", "listByZone failed: ${e.message}", e)
            // A decode failure leaves the flag false, so the caller still receives null exactly
            // once from here.
            if (!resultDelivered) onResult(null)
        }
    }

    /**
     * Storage location network calls: create posts a storage location request and maps
     * the response, HTTP errors and failures to a Result.
     */


    override suspend fun createAsync(request: CreateStorageLocationRequest): Result<CreateStorageLocationResponse> {
        // Used only as the label passed to logging and the error helpers.
        val methodName = "create"
        // Created before the try, so an exception from IdempotencyKey.fresh() escapes as a thrown
        // exception rather than a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val apiTag = "StorageLocationNetwork"
        try {
            // The endpoint lookup runs inside the try here, so a configuration failure ends as a
            // Result.failure through the catch clauses below.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/", "create",
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so that each ApiError built below carries the same
            // HTTP code.
            val status = response.status.value
            // getOrElse is inline, so the return inside its lambda leaves createAsync at once,
            // passing the read failure through unchanged.
            val body = readCappedResponseBody(response, apiTag, methodName).getOrElse { return Result.failure(it) }
            // The status is checked before blankness, the reverse of the callback methods, so a
            // 500 with an empty body becomes apiErrorForErrorBody(500, "") rather than
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(apiTag, "$methodName: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Only reached for 2xx; e.g. a 204 with no content fails with ApiError.Server code
            // "empty_response" and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(apiTag, "$methodName: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                // Uses the non-null serializer, so the body text null fails to decode and is
                // reported as decode_error instead of succeeding with null.
                val decoded = json.decodeFromString(CreateStorageLocationResponse.serializer(), body)
                SeldaroLogger.d(apiTag, "$methodName: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(apiTag, "$methodName: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, apiTag, methodName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(apiTag, "$methodName timed out: ${e.message}", e)
            // Falls back to "Request timed out" when the exception carries no message.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(apiTag, "$methodName I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(apiTag, "$methodName failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    // ------------------------------------------------------------
    // Update storage location (POST)
    // ------------------------------------------------------------

    override suspend fun updateAsync(
        request: UpdateStorageLocationRequest
    ): Result<UpdateStorageLocationResponse> {
        // The same label appears in every log line and error helper call of this method.
        val tag = "StorageLocationNetwork"
        val operation = "update"

        // Generated outside the try, like in createAsync, so a failure here is thrown rather than
        // wrapped in a Result.
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", operation)
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }

            val httpCode = response.status.value
            // The lambda's return is non-local because getOrElse is inline; the read error is
            // returned as is.
            val responseBodyText = readCappedResponseBody(response, tag, operation).getOrElse { err ->
                return Result.failure(err)
            }

            // Non-2xx replies are turned into an ApiError from their body before any blank check,
            // so even an empty error body keeps its HTTP code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, responseBodyText))
            }

            // A 2xx with no content is a failure for this method because the response type must be
            // decoded.
            if (responseBodyText.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpCode)
                )
            }

            return try {
                val dto = json.decodeFromString(
                    UpdateStorageLocationResponse.serializer(),
                    responseBodyText
                )
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(dto)
            } catch (decodeErr: Exception) {
                // On the JVM this name refers to the same class as the imported
                // CancellationException, so cancellation is rethrown instead of becoming
                // decode_error.
                if (decodeErr is kotlinx.coroutines.CancellationException) throw decodeErr
                SeldaroLogger.e(
                    tag,
                    "$operation: 2xx body failed to decode: ${decodeErr.message}",
                    decodeErr
                )
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${decodeErr.message}",
                        httpCode
                    )
                )
            }
        } catch (e: CancellationException) {
            // Also covers cancellation raised during the POST or the body read.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Matched before IOException so timeouts keep their own ApiError.Timeout type.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // The catch-all maps even non-I/O failures to ApiError.Network, with "Network request
            // failed" as the fallback message.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    // region Private


    // endregion

    // region Public API

    override suspend fun deleteAsync(
        request: DeleteStorageLocationRequest,
    ): Result<DeleteStorageLocationResponse> {
        val op = "delete"
        val tag = "StorageLocationNetwork"
        val idempotencyKey = IdempotencyKey.fresh()
        // The try is an expression, so each catch clause's Result becomes the return value, while
        // the early returns inside still leave the method directly.
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", op)

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // A failed read short-circuits before the status is examined, so the HTTP code is not
            // attached to that failure here.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // Example: a 403 with a JSON error body becomes apiErrorForErrorBody(403, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // Guard against empty 2xx bodies.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    )
                )
            }

            // As the last expression of the outer try, this inner try supplies the method's Result
            // on the decode path.
            try {
                // The reified decode targets the non-null type, so a null body is a decode_error
                // rather than a success.
                val decoded = json.decodeFromString<DeleteStorageLocationResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (t: CancellationException) {
                throw t
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    )
                )
            }
        } catch (t: CancellationException) {
            // Always re-throw: coroutine cancellation must propagate to the caller.
            throw t
        } catch (e: ResponseException) {
            // No log line here, unlike the clauses below; apiErrorForResponseException receives
            // the tag and operation instead.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Deserialization failures are handled by the inner try/catch before reaching this clause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Falls back to "Network I/O error" when the exception has no message.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }



    override suspend fun retrieveAsync(
        request: RetrieveStorageLocationRequest
    ): Result<RetrieveStorageLocationResponse> {
        // Log label only; the endpoint action below is "get".
        val TAG = "StorageLocationNetwork"
        val op = "retrieve"
        // One idempotency key per call.
        val key = IdempotencyKey.fresh()

        return try {
            // Built with request() and an explicit POST method, so on the wire it matches the
            // post() calls of the other methods.
            val httpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/storage-location/", "get")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val statusCode = httpResponse.status.value
            // Returns the read failure directly from retrieveAsync through the inline getOrElse.
            val body = httpResponse.readCappedResponseBody(TAG, op).getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            // Reached only for 2xx codes, because non-2xx replies already returned above.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            }

            // A decode failure returns early from inside this expression, so decoded holds a
            // parsed value on the lines after it.
            val decoded = try {
                json.decodeFromString(RetrieveStorageLocationResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException gets its ApiError from the shared helper, tagged with
            // "retrieve".
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            // Covers anything not matched above, e.g. a failure from the endpoint lookup.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }



    /**
     * `POST /api/storage-location/list-by-warehouse`
     *
     * Sends a fresh idempotency key with the request and maps every
     * failure to an [ApiError] wrapped in the returned [Result].
     */
    override suspend fun listByWarehouseAsync(
        request: RetrieveStorageLocationsByWarehouseRequest,
    ): Result<RetrieveStorageLocationsResponse> {
        // Generated before the try, so an exception from it is thrown to the caller rather than
        // returned as a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "StorageLocationNetwork"
        val operation = "listByWarehouse"
        return try {
            val client = seldaroClient
            // Looked up inside the try, so a lookup failure is mapped by the catch clauses instead
            // of being thrown.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/storage-location/",
                "list-by-warehouse",
            )
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Kept for the error values below; for a 2xx decode failure it records e.g. 200
            // alongside decode_error.
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            // Example: a 400 with an error body returns apiErrorForErrorBody(400, body) without
            // trying to decode a list.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                // The decode targets the non-null list response, so the body text null fails as
                // decode_error.
                val decoded = json.decodeFromString<RetrieveStorageLocationsResponse>(body)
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
            throw e
        } catch (e: ResponseException) {
            // When the client raises one, the ResponseException is converted by the shared helper,
            // which also gets the tag and operation.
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
     * Lists storage locations of a zone and maps the outcome (success, HTTP error,
     * decode error, timeout, I/O or other failure) to a [Result].
     */
    override suspend fun listByZoneAsync(
        request: RetrieveStorageLocationsByZoneRequest
    ): Result<RetrieveStorageLocationsResponse> {
        // Label used for every log line of this method.
        val logTag = "StorageLocationNetwork"
        val op = "listByZone"
        // Generated outside the try, so only failures after this point are turned into a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val baseUrl =
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/storage-location/",
                    "list-by-zone"
                )
            val response = client.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A capped-read failure is returned as is through the inline getOrElse, before the
            // status check.
            val text = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // Only 2xx replies reach here; an empty one fails with code "empty_response" and its
            // status, e.g. 204.
            if (text.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The success log is written inside let, so it runs only after decoding succeeds.
                json.decodeFromString(
                    RetrieveStorageLocationsResponse.serializer(), text
                ).let {
                SeldaroLogger.d(logTag, "$op: success")
                    Result.success(it)
                }
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Matched ahead of IOException so a timeout is reported as ApiError.Timeout, not as a
            // network error.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (t: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }
}

// endregion
