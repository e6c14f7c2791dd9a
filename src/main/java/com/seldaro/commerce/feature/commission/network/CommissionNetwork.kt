/*
 * Sends commission rule, earning and payout requests as JSON POSTs to endpoints that SeldaroConfig
 * builds under /api/commission/. Each of the nine operations has two entry points. One is a
 * callback method that launches work on a private background scope and returns at once. The other
 * is a suspend *Async method that returns a Result. Every Async method follows one pipeline: post
 * with a fresh Idempotency-Key, read a capped body, check the status, reject blank bodies, decode
 * with the shared Json, and map each kind of exception to an ApiError. Cancellation is rethrown
 * throughout instead of being reported.
 */
package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.feature.commission.network.CreateCommissionEarningRequest
import com.seldaro.core.feature.commission.network.CreateCommissionEarningResponse
import com.seldaro.core.feature.commission.network.CreateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.CreateCommissionRuleResponse
import com.seldaro.core.feature.commission.network.CreatePayoutRequest
import com.seldaro.core.feature.commission.network.CreatePayoutResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionEarningsResponse
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesRequest
import com.seldaro.core.feature.commission.network.RetrieveCommissionRulesResponse
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
import com.seldaro.core.feature.commission.network.UpdateEarningStatusRequest
import com.seldaro.core.feature.commission.network.UpdateEarningStatusResponse
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.encodeToString
import org.koin.mp.KoinPlatform
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import java.io.IOException
import java.util.concurrent.CancellationException
import io.ktor.client.request.request
import io.ktor.client.statement.HttpResponse
import kotlin.Result

/**
 * Coroutine-backed client for commission rules, earnings and payouts.
 * Each call runs in the background and delivers its response to the given callback.
 */
class CommissionNetwork : ICommissionNetwork {

    /**
     * This is the only callback method that does its request inline. onResult gets the decoded
     * response, or null for a non-2xx status, a blank body, a JSON null body, a decode failure or
     * a transport error. Example: a 503 reply logs "updateRule: HTTP 503" and calls
     * onResult(null). The callback always runs inside a coroutine on Dispatchers.Default.
     */
    override fun updateRule(request: UpdateCommissionRuleRequest, onResult: (UpdateCommissionRuleResponse?) -> Unit
    ) {
        scope.launch {
            // The endpoint is resolved inside the coroutine but before the try, so an exception
            // from getRestApiEndPointFor leaves the coroutine without any onResult call.
            val apiEndPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor(
                    "/api/commission/",
                    "UPDATE_COMMISSION_RULE"
                )
            // Set to true just before onResult runs with a decoded value. The catch below uses it
            // to tell a failed request apart from an exception thrown by the callback itself.
            var callbackStarted = false
            try {
                // A new key is made on every updateRule call and sent once, in the Idempotency-Key
                // header of this single POST.
                val key = IdempotencyKey.fresh()
                val response = seldaroClient.post(apiEndPoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
                val rawJson = response.bodyAsText()

                // Any status outside 200..299 ends the call with onResult(null). The body text
                // read above is neither logged nor parsed on this path.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("CommissionNetwork", "updateRule: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // The nullable serializer lets a body of literal null decode to null, and a blank
                // body skips decoding, so both reach onResult as null, the same as an error. A
                // malformed body throws into the catch below and also ends as null.
                val result = if (rawJson.isBlank()) null
                else json.decodeFromString(UpdateCommissionRuleResponse.serializer().nullable, rawJson)
                callbackStarted = true
                onResult(result)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the job stops the coroutine without invoking
                // onResult. On the JVM, kotlinx.coroutines cancellation uses this same
                // java.util.concurrent type, so this clause sees it.
                throw e
            } catch (e: Throwable) {
                // Once the callback has started, its own exception is rethrown to the scope. This
                // stops a second onResult(null) from following a result that was already
                // delivered.
                if (callbackStarted) throw e
                SeldaroLogger.e("CommissionNetwork", "updateRule failed", e)
                onResult(null)
            }
        }
    }

    public companion object {

        /**
         * Looks up a CommissionNetwork in the Koin root scope on every call. Koin's get throws if
         * no definition for this class is registered. Whether callers share one instance depends
         * on how that definition is declared.
         */
        public fun shared(): CommissionNetwork {
            // Referencing SeldaroKoin runs that object's initializer, if it has not run yet,
            // before the global Koin instance is read.
            val koin = SeldaroKoin
            return KoinPlatform.getKoin().scopeRegistry.rootScope.get<CommissionNetwork>()
        }

        /**
         * Log tag used by createPayoutAsync. The other methods pass the same text as a literal or
         * a local value.
         */
        private const val TAG = "CommissionNetwork"
    }

    /**
     * Every decode in this class uses this Json configuration. It is public, so callers can decode
     * with the same settings.
     */
    public val json: Json = AppJson.json

    /**
     * Background scope for the callback methods. The SupervisorJob keeps one failed launch from
     * cancelling the scope or the other in-flight calls. Dispatchers.Default runs the work off the
     * caller's thread, and the SeldaroScope handler is part of every launched coroutine's context.
     * The scope is private and nothing in this class cancels it, so launched calls run until they
     * finish.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("CommissionNetwork"))

    /**
     * This returns at once. Each method below launches the matching suspending body, which reports
     * any failure to onResult as null.
     */
    override fun createRule(
        request: CreateCommissionRuleRequest,
        onResult: (CreateCommissionRuleResponse?) -> Unit,
    ) {
        // Returns immediately while performCreateRule runs later on the scope. The Job returned by
        // launch is discarded, so the caller can neither cancel nor await this call.
        scope.launch { performCreateRule(request, onResult) }
    }

    override fun retrieveRules(
        request: RetrieveCommissionRulesRequest,
        onResult: (RetrieveCommissionRulesResponse?) -> Unit,
    ) {
        // The block takes onResult first and request second, the reverse of this method's own
        // parameter order.
        scope.launch { retrieveRulesBlock(onResult, request) }
    }

    override fun createEarning(
        request: CreateCommissionEarningRequest,
        onResult: (CreateCommissionEarningResponse?) -> Unit,
    ) {
        // Like createRule, this only launches performCreateEarning and returns; the Job is
        // dropped.
        scope.launch { performCreateEarning(request, onResult) }
    }

    override fun updateEarningStatus(
        request: UpdateEarningStatusRequest,
        onResult: (UpdateEarningStatusResponse?) -> Unit,
    ) {
        // This instance is passed as the first argument, followed by the request and the callback.
        scope.launch { updateEarningStatusCall(this@CommissionNetwork, request, onResult) }
    }

    override fun retrieveEarnings(
        request: RetrieveCommissionEarningsRequest,
        onResult: (RetrieveCommissionEarningsResponse?) -> Unit,
    ) {
        // Launches performRetrieveEarnings with the request first and the callback second.
        scope.launch { performRetrieveEarnings(request, onResult) }
    }

    override fun createPayout(
        request: CreatePayoutRequest,
        onResult: (CreatePayoutResponse?) -> Unit,
    ) {
        // Launches performCreatePayout and returns before it runs; no handle to the work is kept.
        scope.launch { performCreatePayout(request, onResult) }
    }

    override fun updatePayoutStatus(
        request: UpdatePayoutStatusRequest,
        onResult: (UpdatePayoutStatusResponse?) -> Unit,
    ) {
        // Same shape as updateEarningStatus: this instance, then the request, then the callback.
        scope.launch { updatePayoutStatusCall(this@CommissionNetwork, request, onResult) }
    }

    override fun retrievePayouts(
        request: RetrievePayoutsRequest,
        onResult: (RetrievePayoutsResponse?) -> Unit,
    ) {
        // As with retrieveRulesBlock, onResult comes before the request.
        scope.launch { retrievePayoutsBlock(onResult, request) }
    }

    /**
     * Returns success only for a 2xx status whose body is non-blank and decodes. Every other
     * outcome is a failure carrying an ApiError, except cancellation, which is rethrown. Example:
     * a 200 reply with body "{" fails with ApiError.Server, code decode_error and httpCode 200.
     */
    public override suspend fun createRuleAsync(request: CreateCommissionRuleRequest): Result<CreateCommissionRuleResponse> {
        // Created once, before the try, so this call's single POST carries one fixed key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommissionNetwork"
        val operation = "createRule"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "CREATE_COMMISSION_RULE")
            // The URL and method are set inside the request builder instead of being passed to
            // post.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured before the body is read, so every error built below can carry the HTTP
            // status.
            val status = response.status.value
            // When readCappedResponseBody yields a failure, the return inside the inline getOrElse
            // leaves createRuleAsync with that failure, not just the lambda.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // Non-2xx replies never reach decoding. The status and the raw body text both go to
            // apiErrorForErrorBody, which builds the failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply with an empty or whitespace-only body is not decoded. Example: a 204
            // with no content yields ApiError.Server with code empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that cannot be decoded is reported as a server error, not a network error.
            try {
                // This inner try is the last expression of the outer try, so its Result is what
                // createRuleAsync returns.
                val decoded = json.decodeFromString<CreateCommissionRuleResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Placed ahead of the generic Exception clause because CancellationException is
                // itself an Exception and would otherwise become a decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached when the client throws for an HTTP status instead of returning the response.
            // The helper builds the ApiError from the exception, the tag and the operation name.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // This clause must stay before the IOException clause. Ktor's timeout exception is an
            // IOException, so a later position would report timeouts as network errors.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // Connection and other I/O failures become ApiError.Network with code network_error. A
            // null exception message falls back to fixed text.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Catch-all for anything else thrown inside the try, such as an exception from
            // getRestApiEndPointFor. It is wrapped as a network error with code network_error.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Follows the same steps as createRuleAsync against UPDATE_COMMISSION_RULE. The decoded value
     * is bound first, and the success log and Result come after the decode. Unlike the callback
     * updateRule, failures arrive as typed ApiError values, and a body of literal null fails as
     * decode_error because the serializer here is not nullable.
     */
    public override suspend fun updateRuleAsync(
        request: UpdateCommissionRuleRequest,
    ): Result<UpdateCommissionRuleResponse> {
        // One idempotency key per updateRuleAsync() call.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // request() with the method set to Post sends the same kind of request as post(). The
            // URL is the call argument.
            val httpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "UPDATE_COMMISSION_RULE")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read from the response before the body, so the blank-body and decode errors can
            // report it.
            val statusCode = httpResponse.status.value
            // Extension-call form of the capped read. A failure exits updateRuleAsync through the
            // inline return.
            val body = httpResponse.readCappedResponseBody("CommissionNetwork", "updateRule").getOrElse {
                return Result.failure(it)
            }

            // Example: a 409 reply logs "updateRule: HTTP error (409)" and returns the ApiError
            // that apiErrorForErrorBody builds from 409 and the body.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // A decode failure returns early from inside this expression, so item is only ever
            // bound to a successfully decoded response.
            val item = try {
                json.decodeFromString<UpdateCommissionRuleResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
            SeldaroLogger.d("CommissionNetwork", "updateRule: success")
            // Reached only after the status, blank and decode checks have all passed.
            Result.success(item)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // Here the timeout clause comes before the ResponseException clause. What matters is
            // that it precedes the IOException clause.
            SeldaroLogger.e("CommissionNetwork", "updateRule timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: ResponseException) {
            // Extension form of the mapping helper, called on the exception itself with the tag
            // and operation names.
            Result.failure(e.apiErrorForResponseException("CommissionNetwork", "updateRule"))
        } catch (e: IOException) {
            SeldaroLogger.e("CommissionNetwork", "updateRule I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Any remaining failure, including one from SeldaroConfig while the URL argument is
            // built, is reported as network_error.
            SeldaroLogger.e("CommissionNetwork", "updateRule failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /**
     * Even a retrieval is sent as a POST with a JSON body and its own Idempotency-Key. The result
     * comes from nested if/else expressions rather than early returns, so each branch's Result is
     * the value of the outer try. Only a failed body read returns early.
     */
    override suspend fun retrieveRulesAsync(
        request: RetrieveCommissionRulesRequest,
    ): Result<RetrieveCommissionRulesResponse> {
        val tag = "CommissionNetwork"
        val operation = "retrieveRules"
        // A fresh key for this retrieval, sent the same way as for the writes.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/commission/",
                "RETRIEVE_COMMISSION_RULES",
            )
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Kept as a Result first and unwrapped on the next line. A failed read is returned
            // unchanged from the method.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val text = bodyResult.getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Example: a 500 reply passes (500, text) to apiErrorForErrorBody, and that
                // failure becomes the method's result through the if/else value.
                Result.failure(apiErrorForErrorBody(status, text))
            } else {
                // Only reached for 2xx. Whitespace counts as blank, so a body of "  " also gives
                // empty_response.
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        )
                    )
                } else {
                    // Cancellation is rethrown; any other decode failure
                    // becomes a typed Server error.
                    try {
                        // The serializer is passed explicitly and is not nullable, so a body of
                        // literal null ends as decode_error.
                        val parsed = json.decodeFromString(
                            RetrieveCommissionRulesResponse.serializer(),
                            text,
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(parsed)
                    } catch (c: CancellationException) {
                        throw c
                    } catch (e: Exception) {
                        // A 2xx body that does not decode into the response
                        // DTO is reported as a Server error.
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Re-throw so cancellation is not turned into a Result.failure.
            throw e
        } catch (e: ResponseException) {
            // Maps a client exception that carries a status; no log call is made in this clause.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (t: Throwable) {
            // Covers everything not matched above, including a failure while the endpoint is being
            // built.
            SeldaroLogger.e(tag, "$operation failed: ${t.message}", t)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t,
                )
            )
        }
    }

    /**
     * Shared implementation of [ICommissionNetwork], resolved from the Koin root scope.
     */

    override suspend fun createEarningAsync(request: CreateCommissionEarningRequest): Result<CreateCommissionEarningResponse> {
        // Returns success only for a non-blank 2xx body that decodes into
        // CreateCommissionEarningResponse. The key is fixed before the request is built, so the
        // single POST carries one value.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommissionNetwork"
        val op = "createEarning"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "CREATE_COMMISSION_EARNING")
            // The HttpResponse type is written out. The URL and method are set in the builder, as
            // in createRuleAsync.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read leaves createEarningAsync through the inline return, before any
            // status check.
            val body = readCappedResponseBody(response, tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                // Positional ApiError.Server arguments are code, message, then HTTP status, the
                // same order as the named form in updateRuleAsync.
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // The value of this try is the value of the outer try and so becomes the function's
            // result.
            try {
                val decoded = json.decodeFromString(CreateCommissionEarningResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Status-bearing client exceptions are mapped here; the timeout clause below still
            // comes before IOException.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Unlike the other Async methods, the outer try is a statement, so every branch, including
     * each catch, returns explicitly. A new branch without a return will not compile.
     */
    override suspend fun updateEarningStatusAsync(
        request: UpdateEarningStatusRequest,
    ): Result<UpdateEarningStatusResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommissionNetwork"
        val operation = "updateEarningStatus"
        try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/commission/", "UPDATE_EARNING_STATUS")
            // The method is set again inside post's builder; the request is a POST either way.
            val response: HttpResponse = seldaroClient.post(endpoint) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed read returns from updateEarningStatusAsync, not just from the lambda.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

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
            // A 2xx body that cannot be decoded is reported as a server error.
            return try {
                // Decodes with the explicit serializer. The returned Result of this inner try is
                // the method's return value.
                val decoded = json.decodeFromString(UpdateEarningStatusResponse.serializer(), body)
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
            // Each catch returns its own Result, as the statement-form try requires.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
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
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // The Throwable clause comes last, so it only sees what the more specific clauses did
            // not match.
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Retrieves earnings by POST and returns a Result. It follows the shape of updateRuleAsync:
     * the decode is bound to result with early failure returns, and the success log comes after
     * the inner try.
     */
    override suspend fun retrieveEarningsAsync(
        request: RetrieveCommissionEarningsRequest
    ): Result<RetrieveCommissionEarningsResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommissionNetwork"
        val operation = "retrieveEarnings"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "RETRIEVE_COMMISSION_EARNINGS")

            val httpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)

                // Fresh idempotency key for this call, set before the body.
                header("Idempotency-Key", idempotencyKey)

                setBody(request)
            }
            // Captured once and reused by the error log, apiErrorForErrorBody and both Server
            // errors.
            val responseCode = httpResponse.status.value
            // Extension form of the capped read. A failed read returns before the status is
            // checked.
            val body = httpResponse.readCappedResponseBody(tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($responseCode)")
                return Result.failure(apiErrorForErrorBody(responseCode, body))
            }

            // Treat a blank 2xx body as a structured error rather than throwing.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = responseCode,
                    )
                )
            }

            // Only a successful decode binds result, because a decode failure returns inside the
            // catch.
            val result = try {
                json.decodeFromString(RetrieveCommissionEarningsResponse.serializer(), body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = responseCode,
                    )
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            Result.success(result)
        } catch (e: CancellationException) {
            // Structured concurrency: a cancelled caller must propagate cancellation,
            // never be swallowed into a Result.failure.
            throw e
        } catch (e: ResponseException) {
            // Map the response exception to an ApiError.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Transport failure (connectivity / I-O).
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any other failure: log and wrap as a network error.
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Uses the companion TAG for every log line and error mapping. The endpoint is looked up
     * inside the request builder, so an exception there lands in the Throwable clause as
     * network_error.
     */
    override suspend fun createPayoutAsync(request: CreatePayoutRequest): Result<CreatePayoutResponse> {
        val operation = "createPayout"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "CREATE_PAYOUT"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpCode = response.status.value
            // Reads the capped body before the status check so that apiErrorForErrorBody gets the
            // error text.
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($httpCode)")
                return Result.failure(apiErrorForErrorBody(httpCode, body))
            }

            // Example: a 200 with an empty body fails with ApiError.Server, code empty_response
            // and httpCode 200.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = httpCode
                    )
                )
            }

            // A decode failure returns from inside this initializer, so parsed always holds a
            // decoded response.
            val parsed = try {
                json.decodeFromString<CreatePayoutResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = httpCode
                    )
                )
            }

            SeldaroLogger.d(TAG, "$operation: success")
            Result.success(parsed)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate
            throw e
        } catch (e: ResponseException) {
            // Maps a status-bearing client exception using TAG and the operation name.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    // Posts the payout status update, reads the reply and maps every failure to a Result.

    override suspend fun updatePayoutStatusAsync(
        request: UpdatePayoutStatusRequest
    ): Result<UpdatePayoutStatusResponse> {
        // The tag and operation name feed every log line and ApiError mapping below. The key is
        // fixed once for this call.
        val tag = "CommissionNetwork"
        val op = "updatePayoutStatus"
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/commission/",
                "UPDATE_PAYOUT_STATUS"
            )
            val httpResponse: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value

            // Extension-call form of the capped read; a failure returns straight from
            // updatePayoutStatusAsync.
            val bodyText = httpResponse.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            }

            // The type is written out. A decode failure returns from the method inside this
            // initializer.
            val decoded: UpdatePayoutStatusResponse =
                try {
                    json.decodeFromString(UpdatePayoutStatusResponse.serializer(), bodyText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension form of the mapping helper, called on the exception.
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e
                )
            )
        }
    }

    // Sends the payouts request over HTTP, reads and decodes the reply, and maps every
    // failure to a Result carrying the matching ApiError.

    override suspend fun retrievePayoutsAsync(request: RetrievePayoutsRequest): Result<RetrievePayoutsResponse> {
        // One key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Log tag and operation name shared by all logging and error mapping in this method.
        val logTag = "CommissionNetwork"
        val op = "retrievePayouts"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "RETRIEVE_PAYOUTS")

            // Inside the builder, url(url) still calls the builder's url function with the local
            // String, because a String value cannot be invoked.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // Kept as a Result, then unwrapped; a failed read returns it unchanged.
            val bodyResult = response.readCappedResponseBody(logTag, op)
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                // The named arguments show the helper's parameter order: status code first, then
                // body text.
                return Result.failure(apiErrorForErrorBody(httpCode = statusCode, body = raw))
            }

            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // This try is the last expression of the outer try, so its Result is returned.
            try {
                val decoded: RetrievePayoutsResponse = json.decodeFromString(RetrievePayoutsResponse.serializer(), raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
