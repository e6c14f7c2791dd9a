/*
 * Sends coupon requests to the REST backend as JSON POSTs and turns each reply into a Kotlin
 * Result that holds either the decoded response or an ApiError. Every *Async method runs the same
 * steps in the same order: it mints an Idempotency-Key and resolves the endpoint from
 * SeldaroConfig, then posts the request and reads the capped body. It then sorts the outcome into
 * a non-2xx error, an empty body, a decode failure or a success, and finally passes it through
 * failOnErrorEnvelope. Thrown exceptions are mapped by family into Timeout or Network errors, and
 * coroutine cancellation is always rethrown rather than wrapped. All methods share the injected
 * HttpClient and the decoder inherited from BaseNetwork, and the callback methods only re-shape
 * the Results.
 */
package com.seldaro.core.feature.coupon.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import org.koin.mp.KoinPlatform
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Deprecated callback wrappers delegate to the matching *Async members of this class.
class CouponCodeNetwork(
    private val client: HttpClient = seldaroClient
) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        private const val TAG = "CouponCodeNetwork"
        /**
         * Used as the log tag by retrieveAsync, while the other operations pass the same text as a
         * literal, so filtering logs by this one string covers every coupon call.
         */
        private const val LOG_TAG: String = "CouponCodeNetwork"

        /**
         * The shared instance, resolved from the global Koin container. Koin must already be
         * started with a definition for this class, or get throws.
         */
        fun shared(): CouponCodeNetwork {
            // Touching the Koin holder makes sure it is initialised before the lookup.
            SeldaroKoin
            // get() resolves by the inferred return type CouponCodeNetwork; whether repeated calls
            // yield one instance or new ones depends on how that Koin definition is declared.
            return KoinPlatform.getKoin().get()
        }
    }

    // ==================== CRUD operations ====================

    @Deprecated("Use createAsync", ReplaceWith("createAsync(request)"))
    override suspend fun create(request: CreateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        // fold calls onResult exactly once, with the decoded response or with null, and the
        // ApiError is dropped. Callers therefore cannot tell an HTTP error from a network,
        // empty-body or decode failure. Because createAsync rethrows cancellation, onResult is
        // never called when the coroutine is cancelled.
        createAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAsync", ReplaceWith("retrieveAsync(request)"))
    override suspend fun retrieve(request: RetrieveCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        // Same collapse as create: every kind of failure reaches the callback as a plain null.
        retrieveAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use retrieveAllAsync", ReplaceWith("retrieveAllAsync(request)"))
    override suspend fun retrieveAll(request: RetrieveAllCouponCodesRequest, onResult: (CouponCodeListResponse?, String?) -> Unit) {
        // Unlike the single-item wrappers, this one forwards the failure's message as the second
        // argument and passes null there on success. Both arguments can be null together only when
        // the throwable itself carries no message.
        retrieveAllAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    @Deprecated("Use updateAsync", ReplaceWith("updateAsync(request)"))
    override suspend fun update(request: UpdateCouponCodeRequest, onResult: (CouponCodeResponse?) -> Unit) {
        // Failure detail is discarded here as well, so an update rejected by the server and one
        // lost to the network look the same to the callback.
        updateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use deleteAsync", ReplaceWith("deleteAsync(request)"))
    override suspend fun delete(request: DeleteCouponCodeRequest, onResult: (CouponCodeStatusResponse?) -> Unit) {
        // The callback receives CouponCodeStatusResponse, the type deleteAsync decodes, or null
        // for every failure.
        deleteAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    // ==================== Validation & Application ====================

    @Deprecated("Use validateAsync", ReplaceWith("validateAsync(request)"))
    override suspend fun validate(request: ValidateCouponCodeRequest, onResult: (CouponCodeValidationResponse?) -> Unit) {
        // A null here means the call failed in some way; it does not say whether the coupon itself
        // was judged invalid, because that would arrive inside a decoded response.
        validateAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    @Deprecated("Use applyAsync", ReplaceWith("applyAsync(request)"))
    override suspend fun apply(request: ApplyCouponCodeRequest, onResult: (CouponCodeUsageResponse?) -> Unit) {
        // Same null-on-failure contract as the other single-result wrappers.
        applyAsync(request).fold(
            onSuccess = { onResult(it) },
            onFailure = { onResult(null) }
        )
    }

    // ==================== Usage ====================

    @Deprecated("Use checkUsageAsync", ReplaceWith("checkUsageAsync(request)"))
    override suspend fun checkUsage(request: CheckCouponUsageRequest, onResult: (CouponCodeUsageListResponse?, String?) -> Unit) {
        // Passes the error message alongside a null list, like retrieveAll, so usage lookups keep
        // a readable reason for the failure.
        checkUsageAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }

    @Deprecated("Use getUsageHistoryAsync", ReplaceWith("getUsageHistoryAsync(request)"))
    override suspend fun getUsageHistory(request: GetCouponUsageHistoryRequest, onResult: (CouponCodeUsageListResponse?, String?) -> Unit) {
        // Shares checkUsage's two-argument callback shape and response type; only the endpoint
        // behind it differs.
        getUsageHistoryAsync(request).fold(
            onSuccess = { onResult(it, null) },
            onFailure = { onResult(null, it.message) }
        )
    }


    /**
     * Worked outcomes: a 404 with an error body becomes apiErrorForErrorBody(404, body); a 200
     * whose body is only spaces becomes Server("empty_response", …, 200); a 200 with unparsable
     * JSON becomes Server("decode_error", …, 200); a 200 with valid JSON is decoded and then
     * checked by failOnErrorEnvelope.
     */
    override suspend fun createAsync(
        request: CreateCouponCodeRequest
    ): Result<CouponCodeResponse> {
        // fresh() is called once per invocation, before the try, so whatever it returns is the key
        // for this request alone; calling the method again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local alias for the decoder inherited from BaseNetwork, the Json instance used for every
        // response in this class.
        val json = decoder
        val tag = "CouponCodeNetwork"
        val operation = "create"
        // The try is an expression, and every branch and catch yields a Result, so result is
        // always assigned; only CancellationException leaves the method.
        val result: Result<CouponCodeResponse> = try {
            // The endpoint is resolved inside the try, so an exception from SeldaroConfig.shared()
            // or getRestApiEndPointFor is caught by the Throwable branch and reported as
            // network_error.
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/create")
            ) {
                // The body is sent as JSON, so setBody relies on the client having a serializer
                // for CreateCouponCodeRequest.
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The numeric status is captured once so that the HTTP-error, empty-body and
            // decode-error branches can all report it as httpCode.
            val status = response.status.value
            // The body is read for every status, errors included, so apiErrorForErrorBody gets the
            // server's error payload to work from.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyFailure = bodyResult.exceptionOrNull()
            // A failed body read is returned unchanged, before the status is even looked at, so
            // that failure keeps its own type.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                // getOrThrow cannot throw here, because the failure case was handled just above.
                val body = bodyResult.getOrThrow()
                // Status is tested before emptiness, so an empty 500 goes through
                // apiErrorForErrorBody and is not reported as empty_response. isSuccess covers
                // 200–299, so a 204 with no body falls through to the blank check and fails with
                // httpCode 204.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        // The explicit serializer fixes the target type; how unknown or missing
                        // fields are treated depends on how the inherited decoder is configured.
                        val decoded = json.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The failure keeps the 2xx status, so callers see, for example, httpCode
                        // 200 together with code decode_error and the parser's message.
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown so that structured concurrency sees the cancellation; the Throwable
            // catch-all below would otherwise swallow it.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client itself throws for a status; such errors skip the in-body
            // status check above and are mapped from the exception's response instead.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Placed ahead of IOException, so a timeout that is also an I/O exception still maps
            // to ApiError.Timeout and not to network_error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection resets, DNS failures and other I/O problems get a Network error that
            // keeps the exception as its cause.
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // The catch-all also takes Errors and exceptions from endpoint lookup, and labels them
            // network_error even when no network was involved.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx response can still carry an error envelope; turn it into a failure.
        return result.failOnErrorEnvelope("CouponCodeNetwork",
            "create",
            { it.status },
            { it.message }
        )
    }


    /**
     * Single transport implementation for the `retrieve` operation.
     * Executes the HTTP request, decodes the response, and maps
     * failures to [ApiError]; cancellation is rethrown.
     */
    override suspend fun retrieveAsync(
        request: RetrieveCouponCodeRequest
    ): Result<CouponCodeResponse> {
        // One key per invocation, created before the endpoint is resolved.
        val idempotencyKey = IdempotencyKey.fresh()
        // The same inherited decoder as in createAsync, so both decode CouponCodeResponse alike.
        val json = decoder

        val result: Result<CouponCodeResponse> = try {
            // Endpoint resolution sits inside the try, so a configuration failure becomes a
            // Network error result and is not thrown.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/coupon", "/retrieve"
            )

            // Here the URL is set inside the builder through url(endpoint) rather than passed as
            // an argument; the request that goes out is the same POST with JSON and the
            // idempotency header.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read so every error branch can cite it.
            val status = response.status.value

            // LOG_TAG and the literal "retrieve" label this call's log lines and any read failure.
            val bodyResult = readCappedResponseBody(response, LOG_TAG, "retrieve")
            val bodyFailure = bodyResult.exceptionOrNull()
            // A read failure short-circuits: the status and the body are never examined.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                // Safe to unwrap, because the failure case was returned above.
                val body = bodyResult.getOrThrow()
                // The branches are tried top to bottom: non-2xx first, then a blank body, then
                // decoding, so the HTTP status always wins over the body's shape.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(LOG_TAG, "retrieve: HTTP error ($status)")
                        // apiErrorForErrorBody builds the ApiError from both the status and the
                        // raw error body.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    // Only reached for 2xx statuses, so empty_response always carries a success
                    // code such as 200 or 204.
                    body.isBlank() -> {
                        SeldaroLogger.e(LOG_TAG, "retrieve: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        // Decoding happens only for a non-blank 2xx body; any parse exception is
                        // caught below.
                        val decoded = json.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(LOG_TAG, "retrieve: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // The failure keeps the 2xx status, so a 200 carrying malformed JSON ends
                        // up as decode_error with httpCode 200.
                        SeldaroLogger.e(LOG_TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is never wrapped into a Result.
            throw e
        } catch (e: ResponseException) {
            // Maps a status-carrying exception from the client through the shared helper.
            Result.failure(apiErrorForResponseException(e, LOG_TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "retrieve timed out: ${e.message}", e)
            // When the exception has no message, the fallback text "Request timed out" is used.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "retrieve I/O error: ${e.message}", e)
            // Network is built from a code, a message and the causing exception.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "retrieve failed: ${e.message}", e)
            // The catch-all keeps the throwable as the cause, so the original stack trace stays
            // available.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // Applied to failures too, which failOnErrorEnvelope receives unchanged in result.
        return result.failOnErrorEnvelope(LOG_TAG, "retrieve", { it.status }, { it.message })
    }


    /**
     * Same pipeline as the single-item calls, but it posts to /retrieve_all and decodes a
     * CouponCodeListResponse.
     */
    override suspend fun retrieveAllAsync(request: RetrieveAllCouponCodesRequest): Result<CouponCodeListResponse> {
        val key = IdempotencyKey.fresh()
        // The local shadows the inherited property; the right-hand side still refers to the
        // property, because the local is not yet in scope while it is being initialised.
        val decoder = decoder
        val tag = "CouponCodeNetwork"
        // Despite its name, this holds the operation label used in logs and error helpers, not a
        // URL.
        val endpoint = "retrieveAll"
        val result: Result<CouponCodeListResponse> = try {
            val response: HttpResponse =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/retrieve_all")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
            val status = response.status.value
            // tag and endpoint label any read failure and its log line.
            val bodyResult = readCappedResponseBody(response, tag, endpoint)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                // A read failure goes back untouched.
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$endpoint: HTTP error ($status)")
                    // An HTTP error is reported before any check on the body's content.
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$endpoint: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that does not decode is reported as a server error.
                    try {
                        // A list response is decoded with CouponCodeListResponse's serializer.
                        val decoded = decoder.decodeFromString(CouponCodeListResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$endpoint: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$endpoint: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A client-side status exception is mapped with the same tag and label as the logs.
            Result.failure(apiErrorForResponseException(e, tag, endpoint))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$endpoint timed out: ${e.message}", e)
            // Timeout is built with named arguments only, message and cause.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$endpoint I/O error: ${e.message}", e)
            // An I/O failure keeps its exception as the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$endpoint failed: ${e.message}", e)
            // Catch-all mapping, identical to the other operations.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The literal labels match tag and endpoint above, so envelope failures log under the same
        // names.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "retrieveAll", { it.status }, { it.message })
    }


    /**
     * Posts to /update and decodes the updated coupon as CouponCodeResponse.
     */
    override suspend fun updateAsync(request: UpdateCouponCodeRequest): Result<CouponCodeResponse> {
        // One key per update call, so the client sends a new key even when the request payload is
        // the same.
        val idem = IdempotencyKey.fresh()
        // Shadows the inherited decoder with a local of the same value.
        val decoder = decoder
        val label = "update"
        val logTag = "CouponCodeNetwork"
        val result: Result<CouponCodeResponse> = try {
            // Configuration lookup failures become network_error through the catch-all.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/update")
            // The URL is applied in the builder, as in retrieveAsync.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = response.status.value
            // The body is read for both success and error statuses.
            val bodyResult = readCappedResponseBody(response, logTag, label)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                // A read failure passes through without being re-wrapped.
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Non-2xx statuses are handled before the body is inspected.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$label: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(logTag, "$label: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Only a non-blank 2xx body reaches decoding.
                        val decoded = decoder.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(logTag, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrows cancellation before the Exception catch.
                        throw e
                    } catch (e: Exception) {
                        // The decode failure is logged with its exception and keeps the status.
                        SeldaroLogger.e(logTag, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation escapes the method.
            throw e
        } catch (e: ResponseException) {
            // A status exception thrown by the client is mapped here.
            Result.failure(apiErrorForResponseException(e, logTag, label))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$label timed out: ${e.message}", e)
            // The timeout branch comes ahead of the IOException branch.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$label I/O error: ${e.message}", e)
            // Other I/O failures end up in this branch.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$label failed: ${e.message}", e)
            // Everything else becomes network_error with its cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check runs on the final result, whatever its outcome.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "update", { it.status }, { it.message })
    }

    /**
     * REST client for the coupon code endpoints.
     */

    override suspend fun deleteAsync(
        request: DeleteCouponCodeRequest,
    ): Result<CouponCodeStatusResponse> {
        // A single tag string is used for every log line and helper call in this method.
        val tag = "CouponCodeNetwork"
        // Mint a single Idempotency-Key per call.
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        // Local alias of the inherited decoder.
        val json = decoder
        val result: Result<CouponCodeStatusResponse> = try {
            // run gives the early return@run statements a target: each one ends only this block
            // with a Result, so control still reaches failOnErrorEnvelope below.
            run {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/delete")
                // The post uses the endpoint as its URL argument, inside the try.
                val response: HttpResponse = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // The status is kept for the error, empty-body and decode branches.
                val statusCode = response.status.value
                // getOrElse hands back the body string or leaves run early with the read failure
                // unchanged.
                val body = response.readCappedResponseBody(tag, "delete").getOrElse {
                    return@run Result.failure(it)
                }

                // A non-2xx response returns at once, so a blank error body never reaches the
                // empty_response check.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "delete: HTTP error ($statusCode)")
                    return@run Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // For a 2xx with a blank body, for example a 204, the method returns
                // empty_response carrying that code.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "delete: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode,
                        ),
                    )
                }
                // The try's value is the value of run, and so becomes result.
                try {
                    // The body is decoded into CouponCodeStatusResponse, whose status and message
                    // fields the envelope check reads.
                    val parsed = json.decodeFromString(CouponCodeStatusResponse.serializer(), body)
                    SeldaroLogger.d(tag, "delete: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    // Keeps cancellation out of the decode_error path.
                    throw e
                } catch (e: Exception) {
                    // A decode failure is logged together with its exception.
                    SeldaroLogger.e(tag, "delete: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a Result.
            throw e
        } catch (e: ResponseException) {
            // A status exception from the client is mapped by the shared helper.
            Result.failure(apiErrorForResponseException(e, tag, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "delete timed out: ${e.message}", e)
            // The timeout branch comes before IOException.
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "delete I/O error: ${e.message}", e)
            // Other I/O failures are reported as network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "delete failed: ${e.message}", e)
            // The catch-all maps every remaining throwable to network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The envelope check runs after every outcome of the block above.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "delete", { it.status }, { it.message })
    }

    /**
     * `CouponCodeNetwork` — concrete default implementation of `ICouponCodeNetwork` for
     * `POST /api/coupon/validate`.
     *
     * The validate call carries an `Idempotency-Key` header.
     */

    override suspend fun validateAsync(
        request: ValidateCouponCodeRequest
    ): Result<CouponCodeValidationResponse> {
        // One key for this validate call alone.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "CouponCodeNetwork"
        val op = "validate"
        val result: Result<CouponCodeValidationResponse> = try {
            // The endpoint is resolved inline and inside the try.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/validate")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // op labels both the read helper and the log lines.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                // The read failure is returned unchanged.
                Result.failure(bodyFailure)
            } else {
                val bodyText = bodyResult.getOrThrow()
                // The HTTP status is checked before the body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, bodyText))
                } else if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // The reified decodeFromString<T> finds the serializer from the type
                        // argument, which gives the same result as passing
                        // CouponCodeValidationResponse.serializer().
                        val decoded = json.decodeFromString<CouponCodeValidationResponse>(bodyText)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown before the generic catch.
                        throw e
                    } catch (e: Exception) {
                        // The decode failure keeps the success status.
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A client-thrown status error is mapped by the helper.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // The timeout is mapped before the I/O branch.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            // Other I/O failures become network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // The catch-all keeps the cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // The validation response still goes through the envelope check, so a 2xx carrying an
        // error status becomes a failure.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "validate", { it.status }, { it.message })
    }


    /**
     * Posts to /apply and decodes the usage record as CouponCodeUsageResponse.
     */
    override suspend fun applyAsync(request: ApplyCouponCodeRequest): Result<CouponCodeUsageResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        // This local String named method shadows the request builder's method property inside the
        // post block below.
        val method = "apply"
        val source = "CouponCodeNetwork"
        val result: Result<CouponCodeUsageResponse> = try {
            // The attempt@ label lets the early returns below leave only this block, handing their
            // Result to result.
            run attempt@{
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/apply")
                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    // this. is required: without it, the name resolves to the local val method, a
                    // String, and the assignment would not compile. This line sets the builder's
                    // HTTP method to POST.
                    this.method = HttpMethod.Post
                }
                // The status is read before the body so every branch can report it.
                val status = response.status.value
                // getOrElse either yields the body or ends the attempt with the read failure.
                val bodyString = readCappedResponseBody(response, source, method).getOrElse {
                    return@attempt Result.failure(it)
                }
                // Non-2xx returns before the blank check, keeping the server's error payload.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(source, "$method: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, bodyString))
                }
                // A blank 2xx becomes empty_response with that status.
                if (bodyString.isBlank()) {
                    SeldaroLogger.e(source, "$method: blank response body")
                    return@attempt Result.failure(ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status
                    ))
                }
                // Decoding is the last step and the value of the block.
                try {
                    val decoded = decoder.decodeFromString(CouponCodeUsageResponse.serializer(), bodyString)
                    SeldaroLogger.d(source, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation bypasses the decode_error mapping.
                    throw e
                } catch (e: Exception) {
                    // The log line includes the parser message and exception.
                    SeldaroLogger.e(source, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status
                    ))
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is never captured in result.
            throw e
        // One catch per exception family.
        } catch (e: ResponseException) {
            // A status exception from the client is mapped with source and method as labels.
            Result.failure(apiErrorForResponseException(e, source, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$method timed out: ${e.message}", e)
            // The timeout catch precedes the IOException catch.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$method I/O error: ${e.message}", e)
            // Named arguments make code, message and cause explicit.
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            // Preserve the original throwable as the Network cause.
            SeldaroLogger.e(source, "$method failed: ${e.message}", e)
            // Errors and any other throwable are mapped to network_error.
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
        // source and method hold the same text as the literals the other operations pass.
        return result.failOnErrorEnvelope(
            source, method, { it.status }, { it.message },
        )
    }


    /**
     * The whole request is wrapped in a local suspend function that is called once; each call of
     * checkUsageAsync therefore mints exactly one key.
     */
    override suspend fun checkUsageAsync(request: CheckCouponUsageRequest): Result<CouponCodeUsageListResponse> {
        // run gives the early returns inside call() a label, so they yield call()'s Result rather
        // than leaving checkUsageAsync.
        suspend fun call(): Result<CouponCodeUsageListResponse> = run {
            val methodName = "checkUsage"
            val typeName = "CouponCodeNetwork"
            // The key is minted inside call(), one per invocation of call().
            val idemKey = IdempotencyKey.fresh()
            val json = decoder
            try {
                // Endpoint lookup is inside the try, so its failures map to network_error.
                val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/check_usage")
                val response = client.post(apiEndpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                    // Inside the builder, method names the request property, since no local with
                    // that name is in scope here.
                    method = HttpMethod.Post
                }
                val statusCode = response.status.value
                // The extension-call form of the capped reader, with the same tag and operation
                // labels.
                val capped = response.readCappedResponseBody(typeName, methodName)
                // onFailure's lambda is inline, which allows the non-local return@run; a read
                // failure leaves call() with that failure unchanged.
                capped.onFailure { return@run Result.failure(it) }
                // Reached only when the read succeeded, so getOrThrow does not throw.
                val body = capped.getOrThrow()
                // The branches are inverted compared with the other operations, but the effect is
                // the same: status first, then a blank body, then decoding.
                if (response.status.isSuccess()) {
                    // The blank check runs only for 2xx responses.
                    if (body.isBlank()) {
                        SeldaroLogger.e(typeName, "$methodName: blank response body")
                        return@run Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = statusCode))
                    }
                    try {
                        // Reified decoding into the list type.
                        val res = json.decodeFromString<CouponCodeUsageListResponse>(body)
                        SeldaroLogger.d(typeName, "$methodName: success")
                        Result.success(res)
                    } catch (error: CancellationException) {
                        // The caught cancellation is named error in this method, but it is still
                        // rethrown.
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(
                            typeName,
                            "$methodName: 2xx body failed to decode: ${error.message}",
                            error,
                        )
                        // The decode failure keeps the 2xx status code.
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${error.message}",
                                httpCode = statusCode,
                            )
                        )
                    }
                } else {
                    // Non-2xx responses are logged and mapped from the status and body.
                    SeldaroLogger.e(typeName, "$methodName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // The extension form of the same mapping helper that the other operations call
                // with the exception as an argument.
                Result.failure(e.apiErrorForResponseException(typeName, methodName))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(typeName, "$methodName timed out: ${e.message}", e)
                // The timeout branch precedes the I/O branch.
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(typeName, "$methodName I/O error: ${e.message}", e)
                // Other I/O failures map to network_error.
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(typeName, "$methodName failed: ${e.message}", e)
                // The catch-all keeps the throwable as cause.
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }
        // call()'s Result, success or failure, goes through the envelope check.
        return call().failOnErrorEnvelope(
            "CouponCodeNetwork",
            "checkUsage",
            { it.status },
            { it.message },
        )
    }


    /**
     * Posts to /usage_history and decodes the same list type as checkUsageAsync.
     */
    override suspend fun getUsageHistoryAsync(request: GetCouponUsageHistoryRequest): Result<CouponCodeUsageListResponse> {
        // Minted before run, once per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // The explicit Json type documents that the inherited decoder is a kotlinx Json instance.
        val json: Json = decoder
        val tag = "CouponCodeNetwork"
        val operation = "getUsageHistory"
        // run encloses the try so that return@run can leave it early with a Result.
        val result: Result<CouponCodeUsageListResponse> = run {
            try {
                // Endpoint lookup is inside the try, so a config failure becomes network_error.
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/usage_history")
                // The URL is set in the builder, as in retrieveAsync and updateAsync.
                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // A failed body read is passed on as it is.
                val body = readCappedResponseBody(response, tag, operation).getOrElse { return@run Result.failure(it) }
                // Non-2xx returns before the blank check, so the error body reaches
                // apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A blank 2xx body leaves with empty_response and its status.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    // Reified decode into CouponCodeUsageListResponse.
                    val decoded = json.decodeFromString<CouponCodeUsageListResponse>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Cancellation is kept out of the decode_error handler.
                    throw e
                } catch (e: Exception) {
                    // The decode failure is logged with the exception and keeps the 2xx status.
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation propagates out of the method.
                throw e
            } catch (e: ResponseException) {
                // A client-raised status exception is mapped here.
                Result.failure(apiErrorForResponseException(e, tag, operation))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
                // The timeout is mapped before the I/O branch.
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
                // Other I/O failures become network_error.
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
                // The catch-all keeps the cause.
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        // The final envelope check uses the same labels as the log lines above.
        return result.failOnErrorEnvelope(
            "CouponCodeNetwork",
            "getUsageHistory",
            { it.status },
            { it.message },
        )
    }
}
