/*
 * Sends the follow feature's requests (follow, unfollow, followers, following, stats and
 * is-following) as JSON POSTs to endpoints that SeldaroConfig resolves under the /api/follow/
 * path, and each request carries a fresh Idempotency-Key header. Each Async suspend method returns
 * a Result, turning HTTP status, blank bodies, decode failures, timeouts and I/O errors into
 * ApiError kinds while still rethrowing cancellation. The callback methods launch those Async
 * methods on one shared supervisor scope and pass onResult the success value, or null on any
 * failure. The two send methods are older suspend variants that report every failure as a bare
 * null with no error type. All decoding goes through the single json instance.
 */
package com.seldaro.commerce.feature.follow.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.follow.network.FollowRequest
import com.seldaro.core.feature.follow.network.FollowResponse
import com.seldaro.core.feature.follow.network.GetFollowersRequest
import com.seldaro.core.feature.follow.network.GetFollowersResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.follow.network.GetFollowingRequest
import com.seldaro.core.feature.follow.network.GetFollowingResponse
import com.seldaro.core.feature.follow.network.GetStatsRequest
import com.seldaro.core.feature.follow.network.GetStatsResponse
import com.seldaro.core.feature.follow.network.IsFollowingRequest
import com.seldaro.core.feature.follow.network.IsFollowingResponse
import com.seldaro.core.feature.follow.network.UnfollowRequest
import com.seldaro.core.feature.follow.network.UnfollowResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Per-call values such as the key, op and body live in locals, so calls on one instance share no
 * mutable fields; the only fields are json and scope.
 */
internal class FollowNetwork : IFollowNetwork {

    /**
     * Suspends until the request is done and reports only through onResult, passing null for a
     * blank body, a non-2xx status or any thrown failure, so the caller gets no error detail
     * beyond the log.
     */
    suspend fun sendFollow(request: FollowRequest?, onResult: (FollowResponse?) -> Unit) {
        // coroutineScope gives the return@coroutineScope label that the early exits below use to
        // leave after calling onResult.
        coroutineScope {
            // The endpoint is resolved outside the try, so an exception from the config lookup
            // propagates to the caller instead of becoming onResult(null).
            val endpoint = SeldaroConfig.Companion.shared()
                .getRestApiEndPointFor("/api/follow/", "FOLLOW")
            try {
                // A new key is minted for every invocation, so calling the method again after a
                // failure sends a different key.
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // bodyAsText reads the whole body with no cap, unlike the readCappedResponseBody
                // path the Async methods use.
                val body = response.bodyAsText()
                // Blankness is checked before status here, so a 500 with an empty body is logged
                // as "null response or payload" rather than as HTTP 500.
                if (body.isBlank()) {
                    SeldaroLogger.e("FollowNetwork", "follow: null response or payload")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("FollowNetwork", "follow: success")
                // A non-2xx response with a non-blank body, such as a 404 carrying an error JSON,
                // ends here with null and its body is never parsed.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FollowNetwork", "follow: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // Decoding to the nullable type makes a literal JSON null body yield
                // onResult(null) rather than a decode error; malformed JSON throws and is caught
                // below.
                onResult(json.decodeFromString<FollowResponse?>(body))
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation propagating instead of turning it into
                // an ordinary onResult(null).
                if (e is CancellationException) throw e
                SeldaroLogger.e("FollowNetwork", "follow failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as sendFollow, aimed at the GET_FOLLOWERS endpoint: blank body first, then status,
     * then nullable decode, with every failure reported as null.
     */
    suspend fun sendGetFollowers(request: GetFollowersRequest?, onResult: (GetFollowersResponse?) -> Unit) {
        coroutineScope {
            val endpoint = SeldaroConfig.Companion.shared()
                .getRestApiEndPointFor("/api/follow/", "GET_FOLLOWERS")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val body = response.bodyAsText()
                if (body.isBlank()) {
                    SeldaroLogger.e("FollowNetwork", "getFollowers: null response or payload")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("FollowNetwork", "getFollowers: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FollowNetwork", "getFollowers: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // A JSON null body gives null here too, which the caller cannot tell apart from a
                // failed request.
                onResult(json.decodeFromString<GetFollowersResponse?>(body))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("FollowNetwork", "getFollowers failed: ${e.message}", e)
                onResult(null)
            }
        }
    }


    /**
     * Shared network provider injectable via Koin.
     */
    companion object {
        /**
         * Prefix for the Async methods' log lines, also passed to the shared response helpers; the
         * send methods use the same text as a literal.
         */
        private const val TAG = "FollowNetwork"
        fun shared(): FollowNetwork {
            // Each call asks Koin, so whether callers share one instance is set by the module
            // registration, not here.
            return SeldaroKoin.get<FollowNetwork>()
        }
    }

    /**
     * The [Json] used to decode every response body, taken from
     * [AppJson.json].
     */
    val json: Json = AppJson.json

    /**
     * SupervisorJob keeps one failed launch, such as one whose onResult throws, from cancelling the
     * scope. Later callback calls still run after an earlier one fails.
     */
    private val scope =
        CoroutineScope(
            SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("FollowNetwork"),
        )

    /**
     * Callback entry point for non-coroutine callers. Runs [followAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun follow(request: FollowRequest, onResult: (FollowResponse?) -> Unit) {
         // launch returns at once, so follow returns before the request is sent, and results of
         // overlapping calls can reach their callbacks in any order.
         scope.launch {
        // getOrNull maps a failed Result to null, so onResult runs on success and on failure
        // alike. The error itself is logged by followAsync. The same holds for every callback
        // method below.
        onResult(followAsync(request).getOrNull())        }
    }

    /**
     * Callback entry point for non-coroutine callers. Runs [unfollowAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun unfollow(request: UnfollowRequest, onResult: (UnfollowResponse?) -> Unit) {
         // Whether the unfollow succeeded shows only as a non-null response; the ApiError inside
         // the failed Result is dropped here.
         scope.launch {
        onResult(unfollowAsync(request).getOrNull())        }
    }

    /**
     * Callback entry point for non-coroutine callers. Runs [getFollowersAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun getFollowers(request: GetFollowersRequest, onResult: (GetFollowersResponse?) -> Unit) {
         // onResult runs on a Dispatchers.Default thread, so a caller touching thread-bound
         // objects must switch threads itself.
         scope.launch {
        onResult(getFollowersAsync(request).getOrNull())        }
    }

    /**
     * Callback entry point for non-coroutine callers. Runs [getFollowingAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun getFollowing(request: GetFollowingRequest, onResult: (GetFollowingResponse?) -> Unit) {
         // Each launch is independent: a callback that throws for one call is reported by the
         // handler and leaves other in-flight calls running.
         scope.launch {
        onResult(getFollowingAsync(request).getOrNull())        }
    }

    /**
     * Callback entry point for non-coroutine callers. Runs [getStatsAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun getStats(request: GetStatsRequest, onResult: (GetStatsResponse?) -> Unit) {
         // A null stats value means only that getStatsAsync returned a failure; which ApiError it
         // was is visible only in the log.
         scope.launch {
        onResult(getStatsAsync(request).getOrNull())        }
    }

    /**
     * Callback entry point for non-coroutine callers. Runs [isFollowingAsync]
     * in [scope]; uncaught exceptions go to the scope's logging handler.
     *
     * @param onResult invoked on the default dispatcher.
     */
     override fun isFollowing(request: IsFollowingRequest, onResult: (IsFollowingResponse?) -> Unit) {
         // Nothing in this class cancels scope, so a launched call runs until its request
         // completes or fails even if the caller no longer needs it.
         scope.launch {
        onResult(isFollowingAsync(request).getOrNull())        }
    }

    /**
     * Builds the POST, reads a capped body, then checks status, blankness and decoding in that
     * order, and maps every failure to an ApiError inside Result.failure; only cancellation
     * escapes as an exception.
     */
    suspend fun followAsync(request: FollowRequest): Result<FollowResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        // op is both the log prefix and the operation name handed to the shared helpers, so the
        // messages name which call failed.
        val op = "follow"
        return try {
                // Unlike sendFollow, the endpoint lookup sits inside the try, so a config failure
                // comes back as Result.failure through the Throwable catch.
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "FOLLOW")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                // Captured once so every ApiError built below can carry the same HTTP status.
                val status = response.status.value
                // getOrElse is inline, so this return leaves followAsync itself: a failed capped
                // read is returned unchanged and skips the catch blocks below.
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                // Status comes before blankness, so a 500 with an empty body becomes
                // apiErrorForErrorBody(500, "") rather than empty_response.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                // Only 2xx responses reach this check; a 204 with an empty body, for example,
                // becomes ApiError.Server("empty_response", ..., 204).
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // The serializer is non-nullable, so a body of literal null fails here as
                    // decode_error, unlike the nullable decode in sendFollow.
                    val decoded = json.decodeFromString(FollowResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // For example, a 200 body missing a required field is logged here and returned
                    // as decode_error with status 200.
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // This branch is reached only if the client is set to throw on non-2xx statuses; the
            // mapping to an ApiError is left to the shared helper.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            // This catch must stay above the IOException one, because Ktor's
            // HttpRequestTimeoutException extends IOException and would otherwise be reported as
            // network_error.
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            // Other transport failures, such as a refused connection, land here as
            // ApiError.Network with the network_error code.
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            // Same network_error code as the I/O branch; only the default message and the log text
            // differ.
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
    /**
     * Same pipeline as followAsync against the UNFOLLOW endpoint, decoding UnfollowResponse with
     * the same ApiError mapping for each failure.
     */
    suspend fun unfollowAsync(request: UnfollowRequest): Result<UnfollowResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        val op = "unfollow"
        return try {
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "UNFOLLOW")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val status = response.status.value
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                // A non-2xx unfollow keeps its body for apiErrorForErrorBody, so any error details
                // the server sends stay in the returned ApiError.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // Reached only with a 2xx status and a non-blank body; a parse failure keeps
                    // that status in decode_error.
                    val decoded = json.decodeFromString(UnfollowResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            // Cancellation from the request or the capped read is rethrown so the calling
            // coroutine stops instead of getting a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
    /**
     * Result-returning counterpart of sendGetFollowers on the same GET_FOLLOWERS endpoint, but
     * this one caps the body read, checks status before blankness and keeps the error kind.
     */
    suspend fun getFollowersAsync(request: GetFollowersRequest): Result<GetFollowersResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        val op = "getFollowers"
        return try {
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_FOLLOWERS")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        // The Idempotency-Key header is sent on this read request too, minted
                        // fresh like on every other call here.
                        setBody(request)
                    }
                val status = response.status.value
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    // An error response whose body is blank still goes through
                    // apiErrorForErrorBody with the real status, not through empty_response.
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // Any exception from decoding GetFollowersResponse other than cancellation is
                    // caught just below and returned as decode_error.
                    val decoded = json.decodeFromString(GetFollowersResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
    /**
     * Same pipeline against the GET_FOLLOWING endpoint, decoding GetFollowingResponse; failures
     * map to the same ApiError kinds as followAsync.
     */
    suspend fun getFollowingAsync(request: GetFollowingRequest): Result<GetFollowingResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        val op = "getFollowing"
        return try {
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_FOLLOWING")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val status = response.status.value
                // A failed read returns right away with its own error, before the status is even
                // checked.
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // Decoding starts only after the status and blank checks pass, so each
                    // decode_error comes from a 2xx body.
                    val decoded = json.decodeFromString(GetFollowingResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
    /**
     * Same pipeline against the GET_STATS endpoint, decoding GetStatsResponse; a failure of any
     * kind reaches getStats callers as null.
     */
    suspend fun getStatsAsync(request: GetStatsRequest): Result<GetStatsResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        val op = "getStats"
        return try {
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "GET_STATS")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val status = response.status.value
                // The body is read before the status check so that error responses can hand their
                // body text to apiErrorForErrorBody.
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // Stats arrive only as the decoded GetStatsResponse; an empty 2xx body is an
                    // empty_response failure, not a value.
                    val decoded = json.decodeFromString(GetStatsResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
    /**
     * Same pipeline against the IS_FOLLOWING endpoint; a network or decode failure gives
     * Result.failure, so callback callers see null rather than a false answer.
     */
    suspend fun isFollowingAsync(request: IsFollowingRequest): Result<IsFollowingResponse> {
        // One idempotency key per call, minted before the request is built.
        val key = IdempotencyKey.fresh()
        val op = "isFollowing"
        return try {
                val response =
                    seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/follow/", "IS_FOLLOWING")) {
                        contentType(ContentType.Application.Json)
                        header("Idempotency-Key", key)
                        setBody(request)
                    }
                val status = response.status.value
                val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                    return Result.failure(apiErrorForErrorBody(status, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    // A 2xx body that is not a valid IsFollowingResponse comes back as
                    // decode_error with that status.
                    val decoded = json.decodeFromString(IsFollowingResponse.serializer(), body)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                    )
                }
            } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            // Last-resort net: any other failure goes back through the
            // `Result` rather than crashing the caller. Cancellation is
            // rethrown by the catch above.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            // The last fallback shares the network_error code with the I/O branch, so callers tell
            // the two apart only by message or cause.
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }
}
