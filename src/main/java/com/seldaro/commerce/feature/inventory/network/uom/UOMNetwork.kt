/*
 * Sends unit-of-measure retrieve, create, update and delete requests as JSON POSTs through the
 * shared seldaroClient and decodes the replies with the shared AppJson decoder. Each operation
 * comes in two forms: a callback form that hands onResult the decoded response or null, and a
 * Result form that returns the decoded response or an ApiError saying what went wrong. Every
 * method resolves its URL from SeldaroConfig with the same path and an operation-specific key, so
 * the four operations differ only in that key and in their request and response types. No state is
 * kept between calls; the only shared values are the json decoder, the HTTP client and the log
 * TAG. Callers obtain an instance through shared(), which defers to the Koin container.
 */
package com.seldaro.commerce.feature.inventory.network.uom

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.network.DeleteUOMRequest
import com.seldaro.core.feature.inventory.network.DeleteUOMResponse
import com.seldaro.core.feature.inventory.uom.network.CreateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.CreateUOMResponse
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMRequest
import com.seldaro.core.feature.inventory.uom.network.RetrieveUOMResponse
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMRequest
import com.seldaro.core.feature.inventory.uom.network.UpdateUOMResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

/**
 * The callback methods are the IUOMNetwork overrides. The Async methods carry no override
 * modifier, so they are extra members reachable only through this concrete type.
 */
class UOMNetwork : IUOMNetwork {
    /**
     * Every method decodes with this one instance, so its AppJson configuration decides which
     * server payloads decode successfully in both the callback and the Result forms.
     */
    val json = AppJson.json

    /**
     * Reports through onResult and throws only for cancellation, or when onResult throws after
     * getting a decoded result. A blank body, a non-2xx status, a decode failure and a network
     * exception all reach the caller as onResult(null), so they cannot be told apart;
     * retrieveAsync keeps the cause.
     */
    override suspend fun retrieve(
        request: RetrieveUOMRequest,
        onResult: (RetrieveUOMResponse?) -> Unit
    ) {
        // Resolved outside the try block, so an exception from SeldaroConfig here reaches the
        // caller instead of becoming onResult(null); retrieveAsync resolves it inside its try.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/uom/",
            "RETRIEVE_PRODUCT_UOM"
        )
        // Set only after decoding succeeds. If onResult throws on that path, the catch block sees
        // the flag and rethrows, so the callback is not called a second time with null after it
        // already got the decoded response.
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // The whole body is read with bodyAsText, not through readCappedResponseBody as the
            // Async variants do.
            val payload = response.bodyAsText()
            // The body is checked before the status, so an error status with an empty body takes
            // this branch. A 500 with no body, for example, is logged as a null payload rather
            // than as HTTP 500.
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "retrieve: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "retrieve: success")
                // A non-blank body with a status such as 404 is never decoded; only the numeric
                // status is logged and the callback gets null.
                if (response.status.isSuccess()) {
                    // Decoding to the nullable type lets a JSON null body become null instead of
                    // throwing. A malformed body throws here, before delivered is set, so the
                    // catch turns it into onResult(null).
                    val decoded = json.decodeFromString<RetrieveUOMResponse?>(payload)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            // Rethrown first so the coroutine can be cancelled; otherwise a cancelled call would
            // be swallowed and reported through onResult(null).
            if (e is CancellationException) throw e
            // An exception thrown by onResult after it received a decoded result goes to the
            // caller unchanged.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the CREATE_PRODUCT_UOM key and decoding CreateUOMResponse. A
     * blank body, a non-2xx status, a decode error and a network error all produce onResult(null).
     */
    override suspend fun create(
        request: CreateUOMRequest,
        onResult: (CreateUOMResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/uom/",
            "CREATE_PRODUCT_UOM"
        )
        // Keeps onResult from being called again with null when the callback throws after a
        // successful decode.
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "create: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "create: success")
                if (response.status.isSuccess()) {
                    val decoded = json.decodeFromString<CreateUOMResponse?>(payload)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "create: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Same flow as retrieve, using the UPDATE_PRODUCT_UOM key and UpdateUOMResponse. The request
     * is a POST to the same uom path as the other operations; only the config key differs.
     */
    override suspend fun update(
        request: UpdateUOMRequest,
        onResult: (UpdateUOMResponse?) -> Unit
    ) {
        // As in the other callback methods, a failure while resolving the endpoint propagates
        // instead of producing onResult(null).
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/uom/",
            "UPDATE_PRODUCT_UOM"
        )
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val payload = response.bodyAsText()
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "update: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "update: success")
                if (response.status.isSuccess()) {
                    val decoded = json.decodeFromString<UpdateUOMResponse?>(payload)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "update: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            if (delivered) throw e
            SeldaroLogger.e(TAG, "update failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Deletion also sends a POST with a JSON body, not an HTTP DELETE. The endpoint comes from the
     * DELETE_PRODUCT_UOM key, and any failure before delivery produces onResult(null).
     */
    override suspend fun delete(
        request: DeleteUOMRequest,
        onResult: (DeleteUOMResponse?) -> Unit
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/inventory/uom/",
            "DELETE_PRODUCT_UOM"
        )
        var delivered = false
        try {
            val client = seldaroClient
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val payload = response.bodyAsText()
            // A delete that succeeds but returns an empty body, such as a 204, is reported as null
            // here, exactly like a failed delete.
            if (payload.isNullOrBlank()) {
                SeldaroLogger.e(TAG, "delete: null response or payload")
                onResult(null)
            } else {
                SeldaroLogger.d(TAG, "delete: success")
                if (response.status.isSuccess()) {
                    val decoded = json.decodeFromString<DeleteUOMResponse?>(payload)
                    delivered = true
                    onResult(decoded)
                } else {
                    SeldaroLogger.e(TAG, "delete: HTTP ${response.status.value}")
                    onResult(null)
                }
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            // If onResult throws after receiving the decoded delete response, the exception goes
            // to the caller instead of triggering a null callback.
            if (delivered) throw e
            SeldaroLogger.e(TAG, "delete failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Result-typed counterpart to [retrieve]. Failures are returned as
     * [com.seldaro.core.error.ApiError] values; cancellation is rethrown.
     */
    suspend fun retrieveAsync(request: RetrieveUOMRequest): Result<RetrieveUOMResponse> {
        // Copied into locals so the main path and every catch clause log and build errors with the
        // same tag and operation label.
        val decoder = json
        val tag = TAG
        val op = "retrieve"
        return try {
            val client = seldaroClient
            // Resolved inside the try, so a configuration exception here is caught by the final
            // Throwable clause and returned as an ApiError.Network failure rather than thrown.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/uom/",
                "RETRIEVE_PRODUCT_UOM"
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            // Read once, before the body, so every ApiError built below carries the numeric
            // status, such as 200 or 404.
            val status = response.status.value
            // readCappedResponseBody yields a Result. On failure, getOrElse returns that failure
            // straight out of retrieveAsync (a non-local return), skipping the status checks, and
            // the helper decides which error it holds.
            val raw = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                response.status.isSuccess() -> {
                    // A 2xx with a blank body, for example a 204 with no content, becomes
                    // ApiError.Server with code empty_response and status 204 instead of reaching
                    // the decoder.
                    if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                status
                            )
                        )
                    } else {
                        try {
                            // Uses the non-null serializer, so a JSON null body throws here and
                            // becomes a decode_error failure, unlike the callback form, which
                            // accepts null.
                            val decoded = decoder.decodeFromString(RetrieveUOMResponse.serializer(), raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (de: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${de.message}", de)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${de.message}",
                                    status
                                )
                            )
                        }
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    // For non-2xx responses, apiErrorForErrorBody builds the failure from the
                    // status and raw body, so a 404 with a JSON error body is classified by that
                    // helper, not here.
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            // Used when the client itself throws for a response; the conversion and any logging
            // are left to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            // Falls back to a fixed message when the exception has none, so the ApiError message
            // is never null.
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            // Anything not matched above ends here and is reported as network_error, whatever its
            // real kind.
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-typed counterpart to [create]. Failures are returned as
     * [com.seldaro.core.error.ApiError] values; cancellation is rethrown.
     */
    suspend fun createAsync(request: CreateUOMRequest): Result<CreateUOMResponse> {
        // Same structure as retrieveAsync, using the CREATE_PRODUCT_UOM key and
        // CreateUOMResponse.serializer().
        val decoder = json
        val tag = TAG
        val op = "create"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/uom/",
                "CREATE_PRODUCT_UOM"
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // The return inside getOrElse exits createAsync itself, not only the lambda, so a
            // failed capped read skips the status checks.
            val raw = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                response.status.isSuccess() -> {
                    // A 2xx create with an empty body is a failure, not a success with no content.
                    if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                status
                            )
                        )
                    } else {
                        try {
                            val decoded = decoder.decodeFromString(CreateUOMResponse.serializer(), raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            // Keeps a cancellation raised during decoding from becoming a
                            // decode_error.
                            throw ce
                        } catch (de: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${de.message}", de)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${de.message}",
                                    status
                                )
                            )
                        }
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    // The raw error body is passed on so apiErrorForErrorBody can read the
                    // server's error details.
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-typed counterpart to [update]. Failures are returned as
     * [com.seldaro.core.error.ApiError] values; cancellation is rethrown.
     */
    suspend fun updateAsync(request: UpdateUOMRequest): Result<UpdateUOMResponse> {
        // Same structure as retrieveAsync, using the UPDATE_PRODUCT_UOM key and
        // UpdateUOMResponse.serializer().
        val decoder = json
        val tag = TAG
        val op = "update"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/uom/",
                "UPDATE_PRODUCT_UOM"
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read is returned as is, so its ApiError comes from
            // readCappedResponseBody, not from this method.
            val raw = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                response.status.isSuccess() -> {
                    if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                status
                            )
                        )
                    } else {
                        try {
                            // A 2xx update whose body does not match UpdateUOMResponse throws here
                            // and becomes ApiError.Server with code decode_error and the response
                            // status.
                            val decoded = decoder.decodeFromString(UpdateUOMResponse.serializer(), raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (de: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${de.message}", de)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${de.message}",
                                    status
                                )
                            )
                        }
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            // Unlike the other catch clauses, this one logs nothing itself; any logging happens in
            // apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Result-typed counterpart to [delete]. Failures are returned as
     * [com.seldaro.core.error.ApiError] values; cancellation is rethrown.
     */
    suspend fun deleteAsync(request: DeleteUOMRequest): Result<DeleteUOMResponse> {
        // Same structure as retrieveAsync, using the DELETE_PRODUCT_UOM key and
        // DeleteUOMResponse.serializer().
        val decoder = json
        val tag = TAG
        val op = "delete"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/inventory/uom/",
                "DELETE_PRODUCT_UOM"
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // As in the other Async methods, the non-local return leaves deleteAsync before any
            // status check.
            val raw = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            when {
                response.status.isSuccess() -> {
                    // A delete that returns 204 with no body yields an empty_response failure
                    // here, so callers must treat that status as an error.
                    if (raw.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        Result.failure(
                            ApiError.Server(
                                "empty_response",
                                "Server returned empty response",
                                status
                            )
                        )
                    } else {
                        try {
                            // The decoded DeleteUOMResponse is the only thing that produces a
                            // success result.
                            val decoded = decoder.decodeFromString(DeleteUOMResponse.serializer(), raw)
                            SeldaroLogger.d(tag, "$op: success")
                            Result.success(decoded)
                        } catch (ce: CancellationException) {
                            throw ce
                        } catch (de: Exception) {
                            SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${de.message}", de)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${de.message}",
                                    status
                                )
                            )
                        }
                    }
                }
                else -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    // A 404 for a missing unit, for example, is returned as whatever ApiError
                    // apiErrorForErrorBody builds for status 404 and its body.
                    Result.failure(apiErrorForErrorBody(status, raw))
                }
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (te: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${te.message}", te)
            Result.failure(ApiError.Timeout(message = te.message ?: "Request timed out", cause = te))
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(ApiError.Network("network_error", io.message ?: "Network I/O error", io))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            // The fallback text is used only when the caught exception has no message.
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

    /**
     * Holds the log tag that every method uses and the accessor into the dependency container.
     */
    companion object {
        /**
         * Every log line from both the callback and the Result forms uses this tag, so filtering
         * on it captures all UOM network traffic.
         */
        private const val TAG = "UOMNetwork"
        /**
         * Returns whatever SeldaroKoin resolves for UOMNetwork. The class itself does not limit
         * how many instances exist.
         */
        fun shared(): UOMNetwork = SeldaroKoin.get()
    }
}
