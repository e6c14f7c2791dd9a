/*
 * Sends recommendation requests as JSON POSTs through the shared Ktor client. Each request goes to
 * an endpoint resolved from SeldaroConfig under /api/recommendation/ and carries a new
 * Idempotency-Key header. sendRetrieveConfig and sendUpdateConfig suspend in the caller's
 * coroutine and pass either a parsed response or null to a callback. Each *Async method instead
 * returns a Result, and its failure carries an error derived from the status, the body or the
 * exception. The interface overrides launch the matching *Async method on a scope owned by the
 * instance and forward successful results to their callback. All decoding goes through the shared
 * json property, and shared() looks up an instance in Koin.
 */
package com.seldaro.commerce.feature.recommendation.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.RetrieveRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.UpdateRecommendationConfigResponse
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
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigRequest
import com.seldaro.core.feature.recommendation.network.CreateRecommendationConfigResponse
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForProductRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsForUserRequest
import com.seldaro.core.feature.recommendation.network.GetRecommendationsResponse
import com.seldaro.core.feature.recommendation.network.GetTrendingRequest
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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * Recommendation feature REST client.
 *
 * Endpoints are derived relative to [com.seldaro.core.constant.SeldaroConfig.getRestApiEndPointFor] root.
 */
class RecommendationNetwork : IRecommendationNetwork {

    /**
     * Retrieve full Recommendation configuration.
     *
     * Endpoint path = root + /api/recommendation/ + RETRIEVE_CONFIG
     * Sends a fresh `Idempotency-Key` header with each request.
     *
     * @param request Request body.
     * @param onResult Returns parsed [RetrieveRecommendationConfigResponse] or null (failure).
     */
    suspend fun sendRetrieveConfig(
        request: RetrieveRecommendationConfigRequest,
        onResult: (RetrieveRecommendationConfigResponse?) -> Unit
    ) = coroutineScope {

        // The URL is resolved before the try block. An exception from SeldaroConfig here is
        // therefore not caught below: it propagates out of coroutineScope to the caller and never
        // reaches onResult(null).
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "RETRIEVE_CONFIG")

        try {

            // A new key is generated on every call, so two calls with identical request bodies
            // still send different Idempotency-Key values.
            val idempotencyKey: String = IdempotencyKey.fresh()

            // The request goes through the shared seldaroClient, so timeouts, serialization of the
            // request body and any response validation are whatever that client is configured
            // with.
            val client = seldaroClient

            // region Get Http Response
            val response = client.post {
                this.method = HttpMethod.Post
                this.url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // endregion

            // region Get Http Payload
            val payload = response.bodyAsText()
            // endregion

            if (payload.isBlank()) {
                // A blank body is treated as a failure before the status is examined. For example,
                // a 204 and a 500 with empty bodies both end here, logging the same message and
                // calling onResult(null).
                SeldaroLogger.e("RecommendationNetwork", "retrieveConfig: null response or payload")
                onResult(null)
                return@coroutineScope
            }

            SeldaroLogger.d("RecommendationNetwork", "retrieveConfig: success")

            // isSuccess accepts only 200..299. Any other status with a non-blank body, such as a
            // 404 error document, is logged with its numeric code and reported as null without
            // being parsed.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RecommendationNetwork", "retrieveConfig: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }

            // The target type is nullable, so a body consisting of the JSON literal null decodes
            // to null and the caller sees the same null as on failure. Malformed JSON throws and
            // is handled by the Throwable branch below.
            val parsed = json.decodeFromString<RetrieveRecommendationConfigResponse?>(payload)
            onResult(parsed)

        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the enclosing coroutine stops. Without this clause, the
            // Throwable branch would swallow it and call onResult(null) from a cancelled
            // coroutine.
            throw ce
        } catch (t: Throwable) {
            // Any other exception, whether from sending, reading the body or decoding, is logged
            // with its stack trace and collapsed into onResult(null). The caller cannot tell these
            // failure kinds apart.
            SeldaroLogger.e("RecommendationNetwork", "retrieveConfig failed: ${t.message}", t)
            onResult(null)
            return@coroutineScope
        }
    }

    /**
     * Update Recommendation configuration.
     *
     * Endpoint path = root + /api/recommendation/ + UPDATE_CONFIG
     * Sends a fresh `Idempotency-Key` header with each request.
     *
     * @param request Request body.
     * @param onResult Returns parsed [UpdateRecommendationConfigResponse] or null (failure).
     */
    suspend fun sendUpdateConfig(
        request: UpdateRecommendationConfigRequest,
        onResult: (UpdateRecommendationConfigResponse?) -> Unit
    ) = coroutineScope {

        // Follows sendRetrieveConfig step for step, differing only in the endpoint key and the
        // response type it decodes. The URL lookup is likewise outside the try.
        val url = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/recommendation/", "UPDATE_CONFIG")

        try {

            val idempotencyKey: String = IdempotencyKey.fresh()

            val client = seldaroClient

            // region Get Http Response
            val response = client.post {
                this.method = HttpMethod.Post
                this.url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // endregion

            // region Get Http Payload
            val payload = response.bodyAsText()
            // endregion

            if (payload.isBlank()) {
                SeldaroLogger.e("RecommendationNetwork", "updateConfig: null response or payload")
                onResult(null)
                return@coroutineScope
            }

            SeldaroLogger.d("RecommendationNetwork", "updateConfig: success")

            // A non-2xx status is reached only when the body was non-blank. For example, a 409
            // with a JSON error body is logged as "HTTP 409" and reported as null.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("RecommendationNetwork", "updateConfig: HTTP ${response.status.value}")
                onResult(null)
                return@coroutineScope
            }

            // Decoding into a nullable type means a literal null body and every failure path reach
            // the caller identically, as null.
            val parsed = json.decodeFromString<UpdateRecommendationConfigResponse?>(payload)
            onResult(parsed)

        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            // No explicit return is needed here because this catch is the last statement of the
            // coroutineScope block.
            SeldaroLogger.e("RecommendationNetwork", "updateConfig failed: ${t.message}", t)
            onResult(null)
        }
    }


    // Failures in one call don't cancel the others; uncaught errors are logged.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("RecommendationNetwork")
    )
    /**
     * Used by every method for decoding. Like scope, it is a property initializer, so both are set
     * during construction, before any method can be called on the instance.
     */
    val json = AppJson.json

    /**
     * Returns at once. The launched coroutine runs on Dispatchers.Default, so onResult is called
     * on a background thread, and callers that touch UI state must switch threads themselves.
     */
    override fun getForProduct(
        request: GetRecommendationsForProductRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    ) {
        // onResult is invoked only when the Result is a success; on failure nothing is passed
        // back, so the null the callback type allows never arrives from this path. An exception
        // thrown by onResult goes to the scope's logging handler, and the SupervisorJob keeps it
        // from cancelling other calls in flight.
        scope.launch { getForProductAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Returns Result.success with the decoded response or Result.failure with a mapped error.
     * Everything after key generation runs inside the try, so only cancellation is rethrown from
     * there.
     */
    suspend fun getForProductAsync(request: GetRecommendationsForProductRequest): Result<GetRecommendationsResponse> {
        // Generated before the try, so an exception here propagates to the caller instead of
        // becoming a Result.failure.
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "getForProduct"
        return try {
            val client = seldaroClient
            // The URL lookup sits inside the try, so a failure here is mapped by the catch clauses
            // below rather than thrown, unlike in the two send methods.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "GET_FOR_PRODUCT")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            // The numeric status is captured first so it can be attached as httpCode to the errors
            // built from the response below.
            val status = httpResponse.status.value
            // Reads the body as a Result. A read failure is returned unchanged before the status
            // is checked, so a non-2xx response whose body cannot be read reports that read error,
            // not an HTTP error.
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            // getOrElse is inline, so the return inside the lambda exits getForProductAsync
            // itself, not just the lambda.
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            // Non-2xx statuses are mapped from the status and the raw body. This runs before the
            // blank check, so a 500 with an empty body still goes through apiErrorForErrorBody
            // with status 500.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx. For example, a 204 response gives ApiError.Server with code
            // empty_response and httpCode 204; a whitespace-only body counts as blank too.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            // This inner try separates decode failures from transport failures. Its value,
            // Result.success, becomes the value of the outer try expression, which is what the
            // method returns.
            try {
                // The target type is non-nullable here, so a literal null body throws and is
                // reported as decode_error rather than succeeding.
                val result = json.decodeFromString<GetRecommendationsResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                // Placed ahead of the Exception clause so that cancellation during decoding is not
                // reported as decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            // Cancellation raised while sending or reading propagates. The clauses after this one
            // therefore see only real failures.
            throw e
        } catch (e: ResponseException) {
            // The error is built from the Ktor ResponseException by apiErrorForResponseException.
            // This branch makes no logging call of its own; tag and method are passed along
            // instead.
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Must stay ahead of the IOException clause. Ktor's HttpRequestTimeoutException is an
            // IOException, so moving it later would turn timeouts into network_error.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            // Connection and socket failures become ApiError.Network with code network_error. The
            // fixed text is used when the exception has no message.
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            // Catch-all for anything not matched above, including configuration lookup errors. It
            // shares the network_error code with the I/O branch, so callers can tell the two apart
            // only by message.
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    /**
     * Behaves like getForProduct: the callback runs on Dispatchers.Default and only for a
     * successful result.
     */
    override fun getForUser(
        request: GetRecommendationsForUserRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    ) {
        scope.launch { getForUserAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Same steps and error mapping as getForProductAsync, posting to the GET_FOR_USER endpoint and
     * decoding the same GetRecommendationsResponse type.
     */
    suspend fun getForUserAsync(request: GetRecommendationsForUserRequest): Result<GetRecommendationsResponse> {
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "getForUser"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "GET_FOR_USER")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            // Non-local return as in getForProductAsync: a failed body read ends getForUserAsync
            // here with that error.
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            try {
                val result = json.decodeFromString<GetRecommendationsResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // HTTP failures raised as exceptions come out through this branch; failures seen
            // through the status check above come out through apiErrorForErrorBody.
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    /**
     * Launches getTrendingAsync on the supervisor scope; a failed request leaves onResult
     * uncalled.
     */
    override fun getTrending(
        request: GetTrendingRequest,
        onResult: (GetRecommendationsResponse?) -> Unit
    ) {
        scope.launch { getTrendingAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Same flow as getForProductAsync against the GET_TRENDING endpoint. Product, user and
     * trending requests all decode into GetRecommendationsResponse.
     */
    suspend fun getTrendingAsync(request: GetTrendingRequest): Result<GetRecommendationsResponse> {
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "getTrending"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "GET_TRENDING")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // As elsewhere, an empty 2xx body yields empty_response with the actual 2xx code, for
            // example httpCode 200.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            try {
                val result = json.decodeFromString<GetRecommendationsResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    /**
     * Launches createConfigAsync on the supervisor scope; only a successfully decoded response
     * reaches onResult.
     */
    override fun createConfig(
        request: CreateRecommendationConfigRequest,
        onResult: (CreateRecommendationConfigResponse?) -> Unit
    ) {
        scope.launch { createConfigAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Same flow as getForProductAsync against CREATE_CONFIG, decoding
     * CreateRecommendationConfigResponse. Because every call generates a new Idempotency-Key,
     * invoking it again after a timeout sends a different key from the first attempt.
     */
    suspend fun createConfigAsync(request: CreateRecommendationConfigRequest): Result<CreateRecommendationConfigResponse> {
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "createConfig"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "CREATE_CONFIG")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            try {
                // A 2xx body that is valid JSON but does not match
                // CreateRecommendationConfigResponse is reported as decode_error, carrying the 2xx
                // status as httpCode.
                val result = json.decodeFromString<CreateRecommendationConfigResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    /**
     * Launches updateConfigAsync; unlike sendUpdateConfig, a failure never reaches the callback.
     */
    override fun updateConfig(
        request: UpdateRecommendationConfigRequest,
        onResult: (UpdateRecommendationConfigResponse?) -> Unit
    ) {
        scope.launch { updateConfigAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Posts to the same UPDATE_CONFIG endpoint as sendUpdateConfig but returns typed errors
     * instead of null. A non-2xx response with an empty body also goes through
     * apiErrorForErrorBody here, whereas sendUpdateConfig stops at the blank check.
     */
    suspend fun updateConfigAsync(request: UpdateRecommendationConfigRequest): Result<UpdateRecommendationConfigResponse> {
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "updateConfig"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "UPDATE_CONFIG")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            try {
                // Decoding into a non-nullable type, so a literal null body fails here, while
                // sendUpdateConfig would pass it on as null.
                val result = json.decodeFromString<UpdateRecommendationConfigResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    /**
     * Launches retrieveConfigAsync on the supervisor scope; the callback runs on
     * Dispatchers.Default after a successful decode.
     */
    override fun retrieveConfig(
        request: RetrieveRecommendationConfigRequest,
        onResult: (RetrieveRecommendationConfigResponse?) -> Unit
    ) {
        scope.launch { retrieveConfigAsync(request).onSuccess { onResult(it) } }
    }
    /**
     * Counterpart of sendRetrieveConfig for the RETRIEVE_CONFIG endpoint. Blank bodies, HTTP
     * errors, decode errors, timeouts and I/O failures each map to a distinct error here instead
     * of a single null.
     */
    suspend fun retrieveConfigAsync(request: RetrieveRecommendationConfigRequest): Result<RetrieveRecommendationConfigResponse> {
        val requestKey = IdempotencyKey.fresh()
        val tag = "RecommendationNetwork"
        val method = "retrieveConfig"
        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/recommendation/", "RETRIEVE_CONFIG")

            val httpResponse = client.post {
                this.method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            val bodyOrError = httpResponse.readCappedResponseBody(tag, method)
            val body = bodyOrError.getOrElse { err ->
                return Result.failure(err)
            }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                // Here the blank check follows the status check. For example, a 2xx response with
                // an empty body yields empty_response, while a 404 with an empty body yields the
                // error from apiErrorForErrorBody.
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server(code="empty_response", message="Server returned empty response", httpCode=status))
            }

            try {
                val result = json.decodeFromString<RetrieveRecommendationConfigResponse>(body)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(ApiError.Server(code="decode_error", message="Response could not be decoded: ${e.message}", httpCode=status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(e.apiErrorForResponseException(tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message=e.message ?: "Request timed out", cause=e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network I/O error", cause=e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code="network_error", message=e.message ?: "Network request failed", cause=e))
        }
    }

    companion object {
        /**
         * Resolves the instance from the global Koin container on every call. Whether callers
         * share one object depends on how RecommendationNetwork is registered there, and Koin
         * throws if it is not registered.
         */
        fun shared(): RecommendationNetwork = KoinPlatform.getKoin().get<RecommendationNetwork>()
    }
}
