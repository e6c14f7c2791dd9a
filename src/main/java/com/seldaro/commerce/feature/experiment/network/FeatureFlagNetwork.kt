/*
 * Sends feature-flag create, update, retrieve and evaluate calls as JSON POST requests and returns
 * the decoded response in one of two styles. The callback methods launch on a private background
 * scope. They pass onResult the decoded body, or null after a non-2xx status, an empty body, a
 * decode failure or a network failure. The suspend *Async methods run in the caller's coroutine
 * and return a Result whose failure is an ApiError, built from the status, the error body or the
 * thrown exception. Every request carries an Idempotency-Key header from IdempotencyKey.fresh()
 * and takes its URL from SeldaroConfig, using the shared "/api/feature-flag/" path plus a
 * per-operation name; cancellation is rethrown, never turned into a result.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.CreateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.EvaluateFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.RetrieveFeatureFlagResponse
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagRequest
import com.seldaro.core.feature.experiment.network.UpdateFeatureFlagResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.coroutines.SupervisorJob

/**
 * Holds no per-call state: each call builds its own URL, key and flags, so the only members shared
 * between calls are json and scope.
 */
internal class FeatureFlagNetwork : IFeatureFlagNetwork {

    /**
     * Returns at once, because the request, status check and decode run later on scope; onResult
     * is therefore called on a Dispatchers.Default thread, and at most once as long as onResult
     * itself does not throw.
     */
    override fun create(request: CreateFeatureFlagRequest, onResult: (CreateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "CREATE_FEATURE_FLAG")
            // Set only just before a decoded result goes to onResult, so the catch can tell a
            // failure of the call itself from an exception thrown by the callback.
            var callbackStarted = false
            try {
                // Generated inside the try in the callback methods, so a failure here also ends in
                // onResult(null).
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // Read before the status test, although only a 2xx body is ever used; the body of
                // a non-2xx reply is read and dropped.
                val responseBody = response.bodyAsText()
                // Any non-2xx status, for example 404 or 500, logs the code and reports null
                // without looking at the body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "create: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                // A 2xx reply with an empty or whitespace-only body, such as a 204, also reports
                // null and is not logged.
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    // Decoding to the nullable type lets a body of exactly null decode to null,
                    // which is delivered through the success path with callbackStarted set;
                    // malformed JSON throws and reaches the catch with the flag still false.
                    val decoded = json.decodeFromString<CreateFeatureFlagResponse?>(responseBody)
                    callbackStarted = true
                    onResult(decoded)
                }
            } catch (exception: Throwable) {
                // Cancellation is rethrown so it propagates instead of becoming a null result. On
                // the JVM, Kotlin's CancellationException is this same class. An exception thrown
                // by the callback after a decoded result is rethrown to the scope's handler.
                if (exception is CancellationException || callbackStarted) throw exception
                // Reached for request, network and decode failures; the exception is logged and
                // the caller still gets a null result.
                SeldaroLogger.e("FeatureFlagNetwork", "create failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, against the UPDATE_FEATURE_FLAG operation; delivered plays the role of
     * callbackStarted.
     */
    override fun update(request: UpdateFeatureFlagRequest, onResult: (UpdateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "UPDATE_FEATURE_FLAG")
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "update: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    val decoded = json.decodeFromString<UpdateFeatureFlagResponse?>(responseBody)
                    delivered = true
                    onResult(decoded)
                }
            } catch (exception: Throwable) {
                // These two tests rethrow in exactly the cases of create's single combined test,
                // and their order does not change the outcome.
                if (delivered) throw exception
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "update failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as update, for RETRIEVE_FEATURE_FLAG; it is still a POST with a JSON body and an
     * Idempotency-Key, not a GET.
     */
    override fun retrieve(request: RetrieveFeatureFlagRequest, onResult: (RetrieveFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "RETRIEVE_FEATURE_FLAG")
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "retrieve: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    val decoded = json.decodeFromString<RetrieveFeatureFlagResponse?>(responseBody)
                    delivered = true
                    onResult(decoded)
                }
            } catch (exception: Throwable) {
                if (delivered) throw exception
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "retrieve failed", exception)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as update, for EVALUATE_FEATURE_FLAG; a blank body, a non-2xx status and a caught
     * failure all reach onResult as null, which a caller cannot tell apart from a decoded null.
     */
    override fun evaluate(request: EvaluateFeatureFlagRequest, onResult: (EvaluateFeatureFlagResponse?) -> Unit) {
        scope.launch {
            val endPointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "EVALUATE_FEATURE_FLAG")
            var delivered = false
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response = seldaroClient.post {
                    method = HttpMethod.Post
                    url(endPointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseBody = response.bodyAsText()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("FeatureFlagNetwork", "evaluate: HTTP ${response.status.value}")
                    onResult(null)
                    return@launch
                }
                if (responseBody.isBlank()) {
                    onResult(null)
                } else {
                    val decoded = json.decodeFromString<EvaluateFeatureFlagResponse?>(responseBody)
                    delivered = true
                    onResult(decoded)
                }
            } catch (exception: Throwable) {
                if (delivered) throw exception
                if (exception is CancellationException) throw exception
                SeldaroLogger.e("FeatureFlagNetwork", "evaluate failed", exception)
                onResult(null)
            }
        }
    }


    /**
     * One decoder for all eight methods, so both call styles accept and reject the same JSON; it
     * and scope are initialized at construction, so their place after the methods does not matter.
     */
    val json: Json = AppJson.json
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and the other pending calls.
     * Dispatchers.Default runs the network work and the callbacks off the caller's thread. The
     * logging handler receives exceptions rethrown from a launch, such as one thrown by onResult
     * after a decoded result.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler(tag = "FeatureFlagNetwork"),
    )
    /**
     * Suspends in the caller's coroutine instead of launching on scope, and maps every outcome
     * other than cancellation to a Result: the decoded body on success, otherwise an ApiError
     * subtype chosen by the point where the failure happened.
     */
    override suspend fun createAsync(request: CreateFeatureFlagRequest): Result<CreateFeatureFlagResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FeatureFlagNetwork"
        // op names the operation in every log line and is passed to the shared helpers, so log
        // output reads, for example, "create: HTTP error (500)".
        val op = "create"
        return try {
            val client = seldaroClient
            // Inside the try here, unlike in the callback methods, so a config failure becomes a
            // Result failure through the Throwable clause.
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "CREATE_FEATURE_FLAG")

            // post(endPoint) already sets the method and URL; the block adds only the content
            // type, the key header and the body.
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)

                // Idempotency-Key: key generated per call.
                header("Idempotency-Key", idempotencyKey)

                // Let Ktor serialize the DTO
                setBody(request)
            }
            val status = response.status.value
            // readCappedResponseBody yields a Result; getOrElse with return leaves createAsync at
            // once with that failure unchanged, before the status is checked.
            val body = response.readCappedResponseBody(logTag, op).getOrElse { return Result.failure(it) }

            // A non-2xx status, say 409 with a JSON error body, becomes whatever ApiError
            // apiErrorForErrorBody builds from the status and raw body; the body is never decoded
            // as a response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            // A 2xx with an empty or whitespace-only body is a failure here, unlike the callback
            // form, which reports null; the error keeps the real status, e.g. httpCode = 204.
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            // A separate inner try so that only decode errors become decode_error with the
            // response status, while errors from the request itself fall to the outer clauses.
            try {
                // Decodes to the non-null type, so a literal null body, or a 2xx body that lacks
                // required fields, throws and becomes a decode_error failure rather than a
                // success.
                val parsed = json.decodeFromString<CreateFeatureFlagResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                // This clause must stay before the Exception clause below, which would otherwise
                // also catch CancellationException, since that is an IllegalStateException.
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            // Checked first for the same reason: every later clause, down to Throwable, would
            // otherwise swallow cancellation.
            throw ce
        } catch (e: ResponseException) {
            // Reached only if the client throws ResponseException for an error status, in which
            // case the response never reaches the status check above; no log call is made here,
            // and the tag and op are handed to apiErrorForResponseException.
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException clause, which on the JVM would also match Ktor's
            // timeout exception, so that timeouts are reported as ApiError.Timeout.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            // Connection and read failures map to ApiError.Network with code network_error; a null
            // message falls back to a fixed text.
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            // Catch-all for anything else, such as an unexpected runtime error, also reported as
            // network_error, so by code alone a caller cannot tell it from an I/O failure.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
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
     * Same mapping as createAsync, for the UPDATE_FEATURE_FLAG operation, with op set to update in
     * logs and errors.
     */
    override suspend fun updateAsync(request: UpdateFeatureFlagRequest): Result<UpdateFeatureFlagResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FeatureFlagNetwork"
        val op = "update"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "UPDATE_FEATURE_FLAG")

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)

                // Idempotency-Key: key generated per call.
                header("Idempotency-Key", idempotencyKey)

                // Let Ktor serialize the DTO
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(logTag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                val parsed = json.decodeFromString<UpdateFeatureFlagResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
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
     * Same mapping as createAsync, for RETRIEVE_FEATURE_FLAG, and sent as a POST like the others.
     */
    override suspend fun retrieveAsync(request: RetrieveFeatureFlagRequest): Result<RetrieveFeatureFlagResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FeatureFlagNetwork"
        val op = "retrieve"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "RETRIEVE_FEATURE_FLAG")

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)

                // Idempotency-Key: key generated per call.
                header("Idempotency-Key", idempotencyKey)

                // Let Ktor serialize the DTO
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(logTag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                val parsed = json.decodeFromString<RetrieveFeatureFlagResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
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
     * Same mapping as createAsync, for EVALUATE_FEATURE_FLAG; unlike evaluate, it treats a blank
     * 2xx body as an empty_response failure, not a null.
     */
    override suspend fun evaluateAsync(request: EvaluateFeatureFlagRequest): Result<EvaluateFeatureFlagResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "FeatureFlagNetwork"
        val op = "evaluate"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/feature-flag/", "EVALUATE_FEATURE_FLAG")

            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)

                // Idempotency-Key: key generated per call.
                header("Idempotency-Key", idempotencyKey)

                // Let Ktor serialize the DTO
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(logTag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            try {
                val parsed = json.decodeFromString<EvaluateFeatureFlagResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(parsed)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    companion object {
        /**
         * Obtains the instance through SeldaroKoin instead of the constructor, so callers get
         * whatever instance the container provides.
         */
        fun shared(): FeatureFlagNetwork = SeldaroKoin.get<FeatureFlagNetwork>()
    }
}
