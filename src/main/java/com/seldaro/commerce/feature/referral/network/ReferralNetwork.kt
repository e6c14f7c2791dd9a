/*
 * Sends the referral operations (applying and completing a code, creating, updating and listing
 * programs, creating and listing referrals) as JSON POSTs to endpoints that SeldaroConfig resolves
 * under one REST path, with an idempotency key minted per call. The Result-returning Async
 * functions do the main work: they read a capped body, then turn HTTP errors, blank bodies, decode
 * failures, timeouts and I/O errors into ApiError values. The non-suspending overrides launch the
 * matching Async function on a private supervisor scope and pass only successes to their
 * callbacks. A separate group of suspend overloads reports the decoded value or null through a
 * callback instead of a Result. All paths share one Json instance and rethrow coroutine
 * cancellation instead of reporting it.
 */
package com.seldaro.commerce.feature.referral.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.referral.network.ApplyReferralCodeRequest
import com.seldaro.core.feature.referral.network.ApplyReferralCodeResponse
import com.seldaro.core.feature.referral.network.CompleteReferralRequest
import com.seldaro.core.feature.referral.network.CompleteReferralResponse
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

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.referral.network.CreateReferralProgramRequest
import com.seldaro.core.feature.referral.network.CreateReferralProgramResponse
import com.seldaro.core.feature.referral.network.CreateReferralRequest
import com.seldaro.core.feature.referral.network.CreateReferralResponse
import io.ktor.client.request.preparePost
import io.ktor.http.HttpMethod
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralProgramResponse
import com.seldaro.core.feature.referral.network.RetrieveReferralRequest
import com.seldaro.core.feature.referral.network.RetrieveReferralResponse
import com.seldaro.core.feature.referral.network.UpdateReferralProgramRequest
import com.seldaro.core.feature.referral.network.UpdateReferralProgramResponse
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform

/**
 * Drives `/api/referral/`. Every call sends a freshly minted Idempotency-Key
 * so a retried request is not applied twice.
 */
internal class ReferralNetwork : IReferralNetwork {
    /**
     * Suspend callback variant: it reads the whole body with bodyAsText, with no size cap, and
     * calls onResult in the caller's own coroutine before returning. A 2xx body of exactly null
     * also comes out as null here, so the caller sees the same value as for an HTTP error or a
     * thrown failure.
     */
    suspend fun applyReferralCode(
        request: ApplyReferralCodeRequest,
        onResult: (ApplyReferralCodeResponse?) -> Unit
    ) {
        // The endpoint lookup sits outside the try, so an exception from SeldaroConfig propagates
        // to the caller and onResult is never invoked.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(REFERRAL_REST_API_PATH, "APPLY_REFERRAL_CODE")
        try {
            val key = IdempotencyKey.fresh() // one per call; reused nowhere
            // post suspends until the response arrives; a connection failure or timeout thrown
            // here falls to the Throwable catch below and becomes onResult(null).
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, key)
                // setBody hands request to the client to serialize as JSON; if serialization
                // fails, the throwable surfaces from post and the catch reports null.
                setBody(request)
            }
            // The body is read before the status is checked, so an error response is fully read
            // first; on that path its text is neither decoded nor logged, and only the status code
            // reaches the log.
            val body = response.bodyAsText()
            // isSuccess accepts only 200 through 299. For example, a 409 logs "HTTP 409" and
            // reports null without any decode attempt.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ReferralNetwork", "applyReferralCode: HTTP ${response.status.value}")
                // The return stops the function right after the callback, so the decode step below
                // only ever sees 2xx bodies.
                onResult(null); return
            }
            // A blank body short-circuits to null because decoding empty text throws. The nullable
            // serializer turns a body of exactly null into a null result instead of an exception.
            // Example: 200 with "null" gives onResult(null), and 200 with malformed JSON throws
            // into the catch, which also reports null.
            onResult(if (body.isBlank()) null else json.decodeFromString(ApplyReferralCodeResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // The imported java.util.concurrent type is the one coroutine cancellation throws on
            // the JVM. It is rethrown so a cancelled caller ends with cancellation instead of
            // receiving a null result. The check lives inside the Throwable catch, which would
            // otherwise swallow it.
            if (t is CancellationException) throw t
            // Every other throwable is logged with its stack trace and collapsed to null:
            // transport errors, timeouts, decode errors and request serialization errors.
            SeldaroLogger.e("ReferralNetwork", "applyReferralCode failed", t)
            onResult(null)
        }
    }

    /**
     * Follows the same flow as applyReferralCode for the COMPLETE_REFERRAL operation key. Calling
     * it again sends a different key, because the key is created inside each invocation.
     */
    suspend fun completeReferral(
        request: CompleteReferralRequest,
        onResult: (CompleteReferralResponse?) -> Unit
    ) {
        // A lookup failure here escapes before the try, as in applyReferralCode, so onResult is
        // skipped and the caller gets the exception.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor(REFERRAL_REST_API_PATH, "COMPLETE_REFERRAL")
        try {
            val key = IdempotencyKey.fresh() // one per call; reused nowhere
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header(IDEMPOTENCY_KEY_HEADER, key)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ReferralNetwork", "completeReferral: HTTP ${response.status.value}")
                onResult(null); return
            }
            // For a 2xx body of null, the nullable serializer yields onResult(null). Valid JSON of
            // the wrong shape throws instead and reaches the catch below.
            onResult(if (body.isBlank()) null else json.decodeFromString(CompleteReferralResponse.serializer().nullable, body))
        } catch (t: Throwable) {
            // Rethrowing keeps structured cancellation intact: a parent that cancels this call
            // sees it end cancelled, and onResult is not invoked.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ReferralNetwork", "completeReferral failed", t)
            onResult(null)
        }
    }

    /**
     * Holds the constants used by the two nullable-callback functions above, plus the Koin
     * accessor. The other methods spell the same path and header as string literals.
     */
    companion object {
        /**
         * Passed to SeldaroConfig together with an operation key such as APPLY_REFERRAL_CODE to
         * obtain the endpoint for that call.
         */
        private const val REFERRAL_REST_API_PATH = "/api/referral/"
        /**
         * Changing this name affects only applyReferralCode and completeReferral; the remaining
         * methods pass the literal header name themselves.
         */
        private const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

        /**
         * Resolves the instance from the global Koin container, so Koin must be started with a
         * ReferralNetwork definition before this is called. Whether callers share one instance,
         * and so one coroutine scope, depends on how that definition is declared.
         */
        fun shared(): ReferralNetwork = KoinPlatform.getKoin().get()
    }

    // ───────────────────────────────────────────────────────────────────────────
    // ReferralNetwork — REST calls for the Referral module.
    //
    // Each call posts JSON with a fresh Idempotency-Key header and reports the
    // decoded response, or null on HTTP error, empty body or failure.
    // ───────────────────────────────────────────────────────────────────────────

    // ── Create Referral Program ────────────────────────────────────────────

    internal suspend fun createProgram(
        request: CreateReferralProgramRequest,
        onResult: (CreateReferralProgramResponse?) -> Unit,
    ) {
        // coroutineScope only groups the body; nothing is launched inside it, so the function
        // returns once onResult has run. Unlike the two functions above, this one builds a
        // prepared statement and executes it.
        coroutineScope {
            // The lookup is inside coroutineScope but outside the try, so a config failure
            // propagates to the caller without any callback.
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/referral/",
                "CREATE_REFERRAL_PROGRAM",
            )
            try {
                val key = IdempotencyKey.fresh()
                val statement = seldaroClient.preparePost(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // execute() without a block downloads the response before returning, so the
                // bodyAsText call below reads the already loaded body rather than the network.
                val response = statement.execute()
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createProgram: HTTP ${response.status.value}")
                    // return@coroutineScope exits the block with the Unit that onResult returns,
                    // which also ends the function, so the blank and decode steps are skipped.
                    return@coroutineScope onResult(null)
                }
                // Blank text, including text made only of whitespace, is reported as null without
                // decoding, because decoding it would throw rather than yield null.
                if (text.isBlank()) return@coroutineScope onResult(null)
                // The reified nullable type selects a nullable serializer, so a body of null
                // decodes to a null result. Malformed JSON throws into the Throwable branch.
                // Example: a 201 with a valid object body reaches onResult with the decoded
                // program response.
                onResult(json.decodeFromString<CreateReferralProgramResponse?>(text))
            } catch (e: CancellationException) {
                // This is a separate branch placed ahead of Throwable so that cancellation
                // propagates and onResult is not called with null.
                throw e
            } catch (t: Throwable) {
                // Logged under the file-level TAG, whose text matches the literal tag used by the
                // other methods.
                SeldaroLogger.e(TAG, "createProgram failed", t)
                onResult(null)
            }
        }
    }

    // ── Create Referral ────────────────────────────────────────────────────

    internal suspend fun createReferral(
        request: CreateReferralRequest,
        onResult: (CreateReferralResponse?) -> Unit,
    ) {
        // Uses the same prepared-statement flow as createProgram for the CREATE_REFERRAL key.
        // Every failure is reported as null rather than as an ApiError.
        coroutineScope {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/referral/",
                "CREATE_REFERRAL",
            )
            try {
                val key = IdempotencyKey.fresh()
                val statement = seldaroClient.preparePost(url) {
                    method = HttpMethod.Post
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                // The response is downloaded here; a timeout or connection failure is thrown from
                // this call and handled by the Throwable branch below.
                val response = statement.execute()
                val text = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "createReferral: HTTP ${response.status.value}")
                    return@coroutineScope onResult(null)
                }
                if (text.isBlank()) return@coroutineScope onResult(null)
                // A body containing only null yields onResult(null), the same value used for HTTP
                // errors and thrown failures.
                onResult(json.decodeFromString<CreateReferralResponse?>(text))
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "createReferral failed", t)
                onResult(null)
            }
        }
    }


    /**
     * The Json configuration shared from AppJson. Every decode in this class goes through it, so
     * its settings decide how strictly response bodies are parsed. It is set when the instance is
     * constructed, before any method can run.
     */
    val json: Json = com.seldaro.core.network.AppJson.json

    /**
     * Scope for the fire-and-forget overrides. SupervisorJob keeps one failed launch from
     * cancelling the others. Dispatchers.Default runs the requests and the callbacks away from the
     * caller's thread. The logging handler receives anything that escapes a launched block,
     * including an exception thrown by a callback. No method here cancels the scope, so its jobs
     * run as long as this instance is in use.
     */
    private val scope =
        kotlinx.coroutines.CoroutineScope(
            kotlinx.coroutines.SupervisorJob() +
                kotlinx.coroutines.Dispatchers.Default +
                com.seldaro.core.handler.SeldaroScope.loggingExceptionHandler("ReferralNetwork"),
        )

    /**
     * Fire-and-forget: it returns at once, and onResult runs on a Default-dispatcher thread only
     * if createProgramAsync succeeds. A failed Result is dropped without calling onResult.
     */
    override fun createProgram(
        request: CreateReferralProgramRequest,
        onResult: (CreateReferralProgramResponse) -> Unit,
    ) {
        scope.launch {
            // onSuccess invokes the callback only for a success value, so a caller that needs the
            // ApiError must call createProgramAsync directly.
            createProgramAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Uses the same launch-and-forward pattern for updates. The callback's parameter is non-null
     * because a successful Async result always holds a decoded object.
     */
    override fun updateProgram(
        request: UpdateReferralProgramRequest,
        onResult: (UpdateReferralProgramResponse) -> Unit,
    ) {
        scope.launch {
            // If the callback throws, the exception leaves the launched coroutine and reaches the
            // scope's logging handler, not the caller.
            updateProgramAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Each launch is independent and runs on a multi-threaded dispatcher, so two calls in a row
     * may deliver their callbacks in either order.
     */
    override fun retrievePrograms(
        request: RetrieveReferralProgramRequest,
        onResult: (RetrieveReferralProgramResponse) -> Unit,
    ) {
        scope.launch {
            retrieveProgramsAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Differs from the internal suspend createReferral above: this one returns immediately and
     * reports only successes, while that one suspends and reports null on failure.
     */
    override fun createReferral(
        request: CreateReferralRequest,
        onResult: (CreateReferralResponse) -> Unit,
    ) {
        scope.launch {
            createReferralAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Cancelling the caller's own coroutine does not stop this request, because the request runs
     * in this class's scope and not in the caller's.
     */
    override fun retrieveReferrals(
        request: RetrieveReferralRequest,
        onResult: (RetrieveReferralResponse) -> Unit,
    ) {
        scope.launch {
            retrieveReferralsAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Non-suspending counterpart of the suspend applyReferralCode: that one reports null for
     * failures, while this one skips the callback on failure.
     */
    override fun applyReferralCode(
        request: ApplyReferralCodeRequest,
        onResult: (ApplyReferralCodeResponse) -> Unit,
    ) {
        scope.launch {
            applyReferralCodeAsync(request).onSuccess(onResult)
        }
    }

    /**
     * The last of the launch wrappers; it forwards to completeReferralAsync under the same
     * success-only rule.
     */
    override fun completeReferral(
        request: CompleteReferralRequest,
        onResult: (CompleteReferralResponse) -> Unit,
    ) {
        scope.launch {
            completeReferralAsync(request).onSuccess(onResult)
        }
    }

    /**
     * Sets the pattern that the six other Async functions repeat: POST, capped body read, status
     * check, blank check, decode, and a catch chain that maps each failure kind to an ApiError.
     * Examples: a 500 with an error body becomes apiErrorForErrorBody(500, body). A 204 with no
     * body becomes a Server empty_response with httpCode 204. A 200 with body null cannot decode
     * into the non-null type and becomes a Server decode_error.
     */
    override suspend fun createProgramAsync(request: CreateReferralProgramRequest): Result<CreateReferralProgramResponse> {
        // The key is minted outside the try, so an exception from IdempotencyKey.fresh()
        // propagates to the caller instead of becoming a Result.failure.
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        // return try makes the value of whichever branch finishes into the function's Result; the
        // early returns inside the let leave the function directly.
        return try {
            // The endpoint lookup happens inside the try here, unlike in the callback variants, so
            // a config exception becomes a Network failure through the Throwable branch.
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "CREATE_REFERRAL_PROGRAM",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                // readCappedResponseBody yields a Result. Its failure, whatever kind the helper
                // produces, is returned unchanged and is not logged again in this function.
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "createProgram")
                        .getOrElse {
                            // This is a non-local return: getOrElse and let are inline, so the
                            // return exits createProgramAsync itself and not just the lambda.
                            return Result.failure(it)
                        }
                // The body is read before this check so that an error response can be mapped from
                // its own text. For example, a 422 with an error JSON goes to
                // apiErrorForErrorBody(422, body).
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "createProgram: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                // This is reached only for 2xx statuses. An empty reply is a failure here because
                // the operation needs a response object, and the HTTP status is kept in httpCode.
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "createProgram: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                // Decoding has its own try so that a malformed 2xx body maps to decode_error with
                // the status kept, instead of falling to the outer Network branch.
                try {
                    Result.success(json.decodeFromString<CreateReferralProgramResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "createProgram: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The decoder's message is copied into both the log line and the ApiError
                    // message, so callers can see why the body was rejected.
                    SeldaroLogger.e("ReferralNetwork", "createProgram: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            // The outer rethrow of cancellation comes first because the last branch catches every
            // Throwable.
            throw e
        } catch (e: ResponseException) {
            // ResponseException is what Ktor raises for a non-2xx status when the client validates
            // responses. The helper maps it using the tag and operation name. It is caught ahead
            // of the generic branches so that it is not reported as a network error.
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "createProgram"),
            )
        } catch (e: HttpRequestTimeoutException) {
            // Listed before the IOException branch so that a timeout is reported as
            // ApiError.Timeout even when its type is also an I/O exception.
            SeldaroLogger.e("ReferralNetwork", "createProgram timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // Connection failures and other I/O problems become Network with code network_error. A
            // fallback message is used when the exception has none.
            SeldaroLogger.e("ReferralNetwork", "createProgram I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // The last-resort branch covers anything else thrown, such as errors from the endpoint
            // lookup or from request serialization. It uses the same network_error code as the I/O
            // branch, so only the message tells them apart.
            SeldaroLogger.e("ReferralNetwork", "createProgram failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Runs the same pipeline as createProgramAsync for the UPDATE_REFERRAL_PROGRAM key, still as a
     * POST. Each call carries its own newly minted key, so a repeated update sends a different
     * key.
     */
    override suspend fun updateProgramAsync(request: UpdateReferralProgramRequest): Result<UpdateReferralProgramResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "UPDATE_REFERRAL_PROGRAM",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "updateProgram")
                        .getOrElse {
                            // Returns from updateProgramAsync itself with the helper's failure;
                            // the status is not examined on this path.
                            return Result.failure(it)
                        }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "updateProgram: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "updateProgram: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    // Decoded into the non-null type, so a 2xx body of null becomes a decode_error
                    // rather than a success.
                    Result.success(json.decodeFromString<UpdateReferralProgramResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "updateProgram: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "updateProgram: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "updateProgram"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "updateProgram timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ReferralNetwork", "updateProgram I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "updateProgram failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Reads programs with a POST rather than a GET, so the request object travels in the JSON
     * body. The steps match createProgramAsync.
     */
    override suspend fun retrieveProgramsAsync(request: RetrieveReferralProgramRequest): Result<RetrieveReferralProgramResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "RETRIEVE_REFERRAL_PROGRAM",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "retrievePrograms")
                        .getOrElse {
                            return Result.failure(it)
                        }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "retrievePrograms: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                // isBlank also treats whitespace as empty. For example, a body of two spaces gives
                // empty_response rather than decode_error.
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "retrievePrograms: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    // The decoded value built here is what the retrievePrograms wrapper hands to
                    // its callback.
                    Result.success(json.decodeFromString<RetrieveReferralProgramResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "retrievePrograms: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "retrievePrograms: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The helper receives the same operation label that this function's own log lines use.
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "retrievePrograms"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "retrievePrograms timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ReferralNetwork", "retrievePrograms I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "retrievePrograms failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Creates a referral through CREATE_REFERRAL. Its result feeds the launch wrapper
     * createReferral; the internal suspend createReferral sends its own request and does not call
     * this function.
     */
    override suspend fun createReferralAsync(request: CreateReferralRequest): Result<CreateReferralResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "CREATE_REFERRAL",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "createReferral")
                        .getOrElse {
                            return Result.failure(it)
                        }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "createReferral: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "createReferral: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    // The debug line is logged through also after the Result is built, so logging
                    // never changes the value returned.
                    Result.success(json.decodeFromString<CreateReferralResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "createReferral: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "createReferral: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "createReferral"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "createReferral timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ReferralNetwork", "createReferral I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "createReferral failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Lists referrals with a POST that carries the request. Apart from cancellation, anything
     * thrown inside the try comes back as a failed Result.
     */
    override suspend fun retrieveReferralsAsync(request: RetrieveReferralRequest): Result<RetrieveReferralResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "RETRIEVE_REFERRALS",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "retrieveReferrals")
                        .getOrElse {
                            return Result.failure(it)
                        }
                // Only the HTTP status decides between the error mapping and the decode path; a
                // 2xx body is not checked for error content before decoding.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "retrieveReferrals: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "retrieveReferrals: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    Result.success(json.decodeFromString<RetrieveReferralResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "retrieveReferrals: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "retrieveReferrals: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "retrieveReferrals"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "retrieveReferrals timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ReferralNetwork", "retrieveReferrals I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "retrieveReferrals failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Result-based counterpart to the callback applyReferralCode. Here a 2xx body of null is a
     * decode_error, while the callback variant reports it as null.
     */
    override suspend fun applyReferralCodeAsync(request: ApplyReferralCodeRequest): Result<ApplyReferralCodeResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "APPLY_REFERRAL_CODE",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "applyReferralCode")
                        .getOrElse {
                            return Result.failure(it)
                        }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "applyReferralCode: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                // The callback variant turns a blank body into null; this one reports a Server
                // failure that keeps the status code.
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "applyReferralCode: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    Result.success(json.decodeFromString<ApplyReferralCodeResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "applyReferralCode: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "applyReferralCode: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "applyReferralCode"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "applyReferralCode timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e("ReferralNetwork", "applyReferralCode I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "applyReferralCode failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    /**
     * Completes a referral through the same pipeline. The Result separates HTTP, empty, decode,
     * timeout and network failures by ApiError type and code.
     */
    override suspend fun completeReferralAsync(request: CompleteReferralRequest): Result<CompleteReferralResponse> {
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        return try {
            com.seldaro.core.network.rest.seldaroClient.post(
                com.seldaro.core.constant.SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/referral/",
                    "COMPLETE_REFERRAL",
                ),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { response ->
                val status = response.status.value
                val body =
                    com.seldaro.core.network.rest.readCappedResponseBody(response, "ReferralNetwork", "completeReferral")
                        .getOrElse {
                            return Result.failure(it)
                        }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ReferralNetwork", "completeReferral: HTTP error ($status)")
                    return Result.failure(
                        com.seldaro.core.network.rest
                            .apiErrorForErrorBody(status, body),
                    )
                }
                if (body.isBlank()) {
                    SeldaroLogger.e("ReferralNetwork", "completeReferral: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                try {
                    Result.success(json.decodeFromString<CompleteReferralResponse>(body))
                        .also { SeldaroLogger.d("ReferralNetwork", "completeReferral: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e("ReferralNetwork", "completeReferral: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                com.seldaro.core.network.rest
                    .apiErrorForResponseException(e, "ReferralNetwork", "completeReferral"),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("ReferralNetwork", "completeReferral timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // I/O failures here map to the same Network kind as in the other Async functions, so
            // callers can handle every operation's errors in one way.
            SeldaroLogger.e("ReferralNetwork", "completeReferral I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e("ReferralNetwork", "completeReferral failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }
}

/**
 * A file-level tag used only by the internal suspend createProgram and createReferral. Its text
 * matches the literal tag used everywhere else, so filtering logs by that string finds all of this
 * class's messages.
 */
private const val TAG = "ReferralNetwork"
