/*
 * Sends product-review operations as JSON POST requests, each to an endpoint looked up in
 * SeldaroConfig under "/api/review/" and an operation name, and each carrying a fresh
 * Idempotency-Key header. The callback methods of the interface launch on a private scope and call
 * the matching suspend *Async method. Each *Async method returns a Result whose failure is an
 * ApiError, and the callback layer then turns a failure into a response object holding only the
 * failure's message. runRetrieve and runUpdate are a separate suspend path that reports null
 * instead of an error and reads the whole body without a cap. All decoding shares the json
 * instance, and every catch site rethrows cancellation instead of reporting it.
 */
package com.seldaro.commerce.feature.review.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.review.network.RetrieveProductReviewsRequest
import com.seldaro.core.feature.review.network.RetrieveProductReviewsResponse
import com.seldaro.core.feature.review.network.UpdateProductReviewRequest
import com.seldaro.core.feature.review.network.UpdateProductReviewResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.review.network.CreateProductReviewRequest
import com.seldaro.core.feature.review.network.CreateProductReviewResponse
import com.seldaro.core.feature.review.network.DeleteProductReviewRequest
import com.seldaro.core.feature.review.network.DeleteProductReviewResponse
import com.seldaro.core.feature.review.network.GetReviewSummaryRequest
import com.seldaro.core.feature.review.network.GetReviewSummaryResponse
import com.seldaro.core.feature.review.network.ModerateProductReviewRequest
import com.seldaro.core.feature.review.network.ModerateProductReviewResponse
import com.seldaro.core.feature.review.network.VoteHelpfulRequest
import com.seldaro.core.feature.review.network.VoteHelpfulResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The only fields are the shared json instance and the coroutine scope, so concurrent calls share
 * no request or response data through this object.
 */
class ProductReviewNetwork : IProductReviewNetwork {

    /**
     * Suspends until the response is read, then calls onResult with the decoded body. It calls
     * onResult with null instead when the body is blank, the status is not 2xx, decoding fails or
     * any other non-cancellation exception occurs. Unlike retrieveAsync, it does not classify
     * failures, so the caller learns only that no result arrived.
     */
    suspend fun runRetrieve(
        request: RetrieveProductReviewsRequest?,
        onResult: (RetrieveProductReviewsResponse?) -> Unit
    ) {
        // Looked up on every call rather than kept in a field, using the same path and operation
        // name that retrieveAsync uses.
        val endpoint = (SeldaroConfig.shared().getRestApiEndPointFor("/api/review/",
            "RETRIEVE_REVIEWS")
)
        // Becomes true only after a successful decode and just before the callback. If onResult
        // itself throws at that point, the catch sees true and does not call onResult a second
        // time with null.
        var delivered = false
        try {
            // A new key is made for each invocation, so two calls with identical request data are
            // sent with different Idempotency-Key values.
            val key = IdempotencyKey.fresh()

            val client = seldaroClient
            val statement = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            // Executes the prepared POST. bodyAsText then reads the whole body with no size limit,
            // unlike readCappedResponseBody in the *Async methods.
            val response: HttpResponse = statement.execute()
            val text = response.bodyAsText()
            // Checked before the status, so a non-2xx response with an empty body, for example a
            // 500 with no payload, is logged here as a null payload rather than as an HTTP error.
            // Either way onResult receives null.
            if (text.isBlank()) {
                SeldaroLogger.e("ProductReviewNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductReviewNetwork", "retrieve: success")
            // A non-2xx response that has a body, say a 404 with an error JSON, is never decoded.
            // Its body is dropped and only the numeric status reaches the log.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductReviewNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // Decoding to the nullable type means a body holding the JSON literal null yields null
            // and is delivered as a result. Malformed JSON throws and reaches the catch, which
            // reports null.
            val decoded = json.decodeFromString<RetrieveProductReviewsResponse?>(text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            // Rethrown so that cancelling the calling coroutine ends it, instead of turning the
            // cancellation into a null callback.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductReviewNetwork", "retrieve failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /**
     * Follows the same steps as runRetrieve against the UPDATE_REVIEW endpoint. It reports null
     * for a blank body, a non-2xx status, a decode failure or an exception, and it rethrows
     * cancellation.
     */
    suspend fun runUpdate(
        request: UpdateProductReviewRequest?,
        onResult: (UpdateProductReviewResponse?) -> Unit
    ) {
        val endpoint = (SeldaroConfig.shared().getRestApiEndPointFor("/api/review/",
            "UPDATE_REVIEW")
)
        var delivered = false
        try {
            val key = IdempotencyKey.fresh()

            val client = seldaroClient
            val statement = client.preparePost(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val response: HttpResponse = statement.execute()
            val text = response.bodyAsText()
            if (text.isBlank()) {
                SeldaroLogger.e("ProductReviewNetwork", "update: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("ProductReviewNetwork", "update: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ProductReviewNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A 2xx body that does not match UpdateProductReviewResponse throws here. delivered is
            // still false at that point, so the catch reports null once.
            val decoded = json.decodeFromString<UpdateProductReviewResponse?>(text)
            delivered = true
            onResult(decoded)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ProductReviewNetwork", "update failed: ${e.message}", e)
            if (!delivered) onResult(null)
        }
    }

    /** Product review network layer over Ktor REST; resolved through DI. */

    val json = AppJson.json
    /** Observable so a serialization/uncaught fault in a launched request is logged (and
     *  isolated to the call) instead of silently cancelling the scope. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ProductReviewNetwork"))

    /**
     * onResult runs on a Dispatchers.Default thread, not on the caller's thread. A failure arrives
     * as a response with an empty status and the failure's message (empty when it has none). If the coroutine is cancelled, no callback is made, because createAsync rethrows the
     * cancellation. If onResult itself throws on success, onFailure is skipped and the scope's
     * handler logs the exception.
     */
    override fun create(request: CreateProductReviewRequest, onResult: (CreateProductReviewResponse) -> Unit) {
        // Returns to the caller at once without handing back a Job, so the caller can neither
        // await nor cancel this request. The coroutine belongs to the class's scope, not to the
        // caller's.
        scope.launch {
            // Only the failure's message survives this step. The ApiError subtype (Server, Timeout
            // or Network) is not passed on, so the callback can tell failures apart only by their
            // text.
            createAsync(request).onSuccess { onResult(it) }.onFailure { onResult(CreateProductReviewResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Same callback contract as create: the callback runs on Dispatchers.Default, and a failure
     * arrives as an empty status with the failure's message.
     */
    override fun update(request: UpdateProductReviewRequest, onResult: (UpdateProductReviewResponse) -> Unit) {
        // Each call starts its own coroutine. Two update calls with the same request therefore run
        // concurrently, because nothing here serializes or deduplicates launches.
        scope.launch {
            updateAsync(request).onSuccess { onResult(it) }.onFailure { onResult(UpdateProductReviewResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Launches retrieveAsync. On failure, the callback receives a RetrieveProductReviewsResponse
     * built with only message set, so every other field keeps its constructor default.
     */
    override fun retrieve(request: RetrieveProductReviewsRequest, onResult: (RetrieveProductReviewsResponse) -> Unit) {
        scope.launch {
            retrieveAsync(request).onSuccess { onResult(it) }.onFailure { onResult(RetrieveProductReviewsResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Runs deleteAsync on the class scope. Success and failure both produce a
     * DeleteProductReviewResponse, so the callback never receives null or an exception.
     */
    override fun delete(request: DeleteProductReviewRequest, onResult: (DeleteProductReviewResponse) -> Unit) {
        scope.launch {
            deleteAsync(request).onSuccess { onResult(it) }.onFailure { onResult(DeleteProductReviewResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Runs getSummaryAsync on the class scope. A failed lookup still produces a
     * GetReviewSummaryResponse, with the failure's message or an empty string in place of data.
     */
    override fun getSummary(request: GetReviewSummaryRequest, onResult: (GetReviewSummaryResponse) -> Unit) {
        scope.launch {
            getSummaryAsync(request).onSuccess { onResult(it) }.onFailure { onResult(GetReviewSummaryResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Runs moderateAsync on the class scope and follows the same success and failure mapping as
     * the other callback methods.
     */
    override fun moderate(request: ModerateProductReviewRequest, onResult: (ModerateProductReviewResponse) -> Unit) {
        scope.launch {
            moderateAsync(request).onSuccess { onResult(it) }.onFailure { onResult(ModerateProductReviewResponse(message = it.message ?: "")) }
        }
    }
    /**
     * Runs voteHelpfulAsync on the class scope. If onResult throws inside onSuccess, the exception
     * leaves the coroutine and reaches the scope's logging handler rather than onFailure.
     */
    override fun voteHelpful(request: VoteHelpfulRequest, onResult: (VoteHelpfulResponse) -> Unit) {
        scope.launch {
            voteHelpfulAsync(request).onSuccess { onResult(it) }.onFailure { onResult(VoteHelpfulResponse(message = it.message ?: "")) }
        }
    }

    /**
     * Posts the request and maps each outcome to a Result. Success comes only from a 2xx status
     * with a non-blank body that decodes; every other case becomes an ApiError failure.
     * Cancellation is rethrown, and any other throwable caught here becomes a failed Result rather
     * than escaping.
     */
    suspend fun createAsync(request: CreateProductReviewRequest): Result<CreateProductReviewResponse> {
        // Created before the try block, once per call. The same key is therefore attached to this
        // request however the rest of the method ends.
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "create"
        try {
            // request() is the generic builder, so the method is set to POST explicitly inside the
            // block. The endpoint is resolved again on each call.
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "CREATE_REVIEW")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that an error response's payload can be
            // passed to apiErrorForErrorBody. If reading fails, that failure Result is returned
            // unchanged and status handling is skipped.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // For a non-2xx example, status 409 with an error body returns
            // apiErrorForErrorBody(409, body). A blank error body is still passed along, because
            // the blank check comes after this one.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx statuses. A 204 No Content, or a 200 carrying only whitespace,
            // becomes Server("empty_response", …, 204 or 200) rather than a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try keeps decode failures apart from transport failures. A malformed 2xx
            // body becomes Server("decode_error") carrying the real status, instead of falling to
            // the outer Network mapping.
            return try {
                val decoded = json.decodeFromString<CreateProductReviewResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            // Ktor throws ResponseException when status validation is enabled on the client. In
            // that case non-2xx responses arrive here instead of at the status branch above, and
            // apiErrorForResponseException receives the tag and op for its mapping.
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            // Ktor's HttpRequestTimeoutException is an IOException subclass, so this clause must
            // stay above the IOException clause. Otherwise timeouts would be reported as network
            // errors.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            // When the I/O exception has no message, a fixed fallback text is used, so the
            // ApiError message is never null here.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            // This catch-all gives any remaining throwable the same "network_error" code as I/O
            // failures, so only the message and cause separate the two.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Follows the same pipeline and error mapping as createAsync against UPDATE_REVIEW, decoding
     * UpdateProductReviewResponse. update and runUpdate reach the same endpoint but report
     * failures differently.
     */
    suspend fun updateAsync(request: UpdateProductReviewRequest): Result<UpdateProductReviewResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "update"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "UPDATE_REVIEW")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<UpdateProductReviewResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Follows the same pipeline as createAsync against RETRIEVE_REVIEWS. This is the
     * Result-returning path behind retrieve, while runRetrieve posts to the same endpoint but
     * reports only null on failure.
     */
    suspend fun retrieveAsync(request: RetrieveProductReviewsRequest): Result<RetrieveProductReviewsResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "retrieve"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "RETRIEVE_REVIEWS")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx reply to this operation must carry JSON. A blank one fails with empty_response
            // and never reaches the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<RetrieveProductReviewsResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Sent as a POST with a JSON body to DELETE_REVIEW, not as an HTTP DELETE. The key handling,
     * body cap and error mapping are the same as in createAsync.
     */
    suspend fun deleteAsync(request: DeleteProductReviewRequest): Result<DeleteProductReviewResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "delete"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "DELETE_REVIEW")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body returns before the status is examined. Such a
            // failed delete is therefore reported with whatever error readCappedResponseBody
            // produced, not with an HTTP status error.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<DeleteProductReviewResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts to GET_REVIEW_SUMMARY with a fresh Idempotency-Key, like the other operations, and
     * decodes GetReviewSummaryResponse using the same ordered status, blank and decode checks.
     */
    suspend fun getSummaryAsync(request: GetReviewSummaryRequest): Result<GetReviewSummaryResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "getSummary"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "GET_REVIEW_SUMMARY")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<GetReviewSummaryResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts to MODERATE_REVIEW with the same mapping. A 2xx status whose body fails to decode
     * becomes a Server decode_error carrying that status, not a success.
     */
    suspend fun moderateAsync(request: ModerateProductReviewRequest): Result<ModerateProductReviewResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "moderate"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "MODERATE_REVIEW")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<ModerateProductReviewResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts to VOTE_HELPFUL. Calling twice with the same VoteHelpfulRequest sends two different
     * keys, so the header alone does not mark the second call as a repeat of the first.
     */
    suspend fun voteHelpfulAsync(request: VoteHelpfulRequest): Result<VoteHelpfulResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ProductReviewNetwork"
        val op = "voteHelpful"
        try {
            val response = seldaroClient.request(SeldaroConfig.shared().getRestApiEndPointFor("/api/review/", "VOTE_HELPFUL")) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            return try {
                val decoded = json.decodeFromString<VoteHelpfulResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
    } catch (e: CancellationException) { throw e /* structured concurrency: must propagate, never map to a Result */ } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
    } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
    } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
    } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * shared() asks Koin for the registered instance on each call. Whether that returns one object
     * or a new one depends on the Koin definition, not on this class.
     */
    companion object {
        /** Resolves the instance from the Koin root scope. */
        fun shared(): ProductReviewNetwork = SeldaroKoin.get()
    }
}
