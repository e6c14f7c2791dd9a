/*
 * Sends campaign and segment requests to the server as JSON POSTs and turns each reply into a
 * Result holding either the decoded response or an ApiError. Each of the six suspend methods runs
 * the same steps. It builds a fresh idempotency key, posts to an endpoint resolved through
 * SeldaroConfig, reads the body under a cap, checks the status, rejects a blank body, then
 * decodes. Thrown exceptions are mapped to Timeout or Network errors. The callback methods launch
 * the matching suspend method in the class's own scope and hand getOrNull to onResult. Calls need
 * no order and share no state beyond that scope and the json decoder.
 */
package com.seldaro.commerce.feature.campaign.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.campaign.network.CreateCampaignRequest
import com.seldaro.core.feature.campaign.network.CreateCampaignResponse
import com.seldaro.core.feature.campaign.network.CreateSegmentRequest
import com.seldaro.core.feature.campaign.network.CreateSegmentResponse
import com.seldaro.core.feature.campaign.network.LaunchCampaignRequest
import com.seldaro.core.feature.campaign.network.LaunchCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveCampaignRequest
import com.seldaro.core.feature.campaign.network.RetrieveCampaignResponse
import com.seldaro.core.feature.campaign.network.RetrieveSegmentRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignRequest
import com.seldaro.core.feature.campaign.network.UpdateCampaignResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.preparePost
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Ktor-backed [ICampaignNetwork] posting to the `/api/campaign/` endpoints.
 */
class CampaignNetwork : ICampaignNetwork {

    /**
     * The single decoder used by all six methods for 2xx bodies; it is taken from AppJson rather
     * than built here, so its settings are whatever AppJson configures.
     */
    val json: Json = AppJson.json

    /**
     * Every callback-style call launches into this one scope. With SupervisorJob, an exception in
     * one launched child does not cancel the scope or its siblings, so later calls still run. The
     * suspend methods return Result for all non-cancellation failures. That leaves onResult
     * throwing as the main thing that would reach the logging handler.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("CampaignNetwork")
    )

    /**
     * Fire-and-forget wrapper over createAsync. onResult runs on a Dispatchers.Default thread, not
     * the caller's thread. Every failure, whether HTTP, timeout, I/O or decode, is reported as
     * null, so callers that need the error must use createAsync directly.
     */
    override fun create(
        request: CreateCampaignRequest,
        onResult: (CreateCampaignResponse?) -> Unit
    ) {
        // Returns to the caller at once; the request and the callback both run later in a child of
        // scope, on a Default worker.
        scope.launch {
            val result = createAsync(request)
            // getOrNull drops the ApiError, so a caller here cannot tell a timeout from a
            // decode_error or an HTTP 500.
            onResult(result.getOrNull())
        }
    }

    /**
     * Same contract as create: invoked on Dispatchers.Default, with null for any failure.
     */
    override fun update(
        request: UpdateCampaignRequest,
        onResult: (UpdateCampaignResponse?) -> Unit
    ) {
        // Same launch-then-getOrNull shape as create, delegating to updateAsync.
        scope.launch {
            val result = updateAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Same contract as create: invoked on Dispatchers.Default, with null for any failure.
     */
    override fun retrieve(
        request: RetrieveCampaignRequest,
        onResult: (RetrieveCampaignResponse?) -> Unit
    ) {
        // Delegates to retrieveAsync; a failed lookup and a network failure both arrive as null.
        scope.launch {
            val result = retrieveAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Same contract as create: invoked on Dispatchers.Default, with null for any failure.
     */
    override fun launch(
        request: LaunchCampaignRequest,
        onResult: (LaunchCampaignResponse?) -> Unit
    ) {
        // scope.launch here resolves to the coroutine builder on CoroutineScope, not to this
        // class's launch(request, onResult), because the explicit receiver is the scope.
        scope.launch {
            val result = launchAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Same contract as create: invoked on Dispatchers.Default, with null for any failure.
     */
    override fun createSegment(
        request: CreateSegmentRequest,
        onResult: (CreateSegmentResponse?) -> Unit
    ) {
        // Delegates to createSegmentAsync and reports only the success value.
        scope.launch {
            val result = createSegmentAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Same contract as create: invoked on Dispatchers.Default, with null for any failure.
     */
    override fun retrieveSegments(
        request: RetrieveSegmentRequest,
        onResult: (RetrieveSegmentResponse?) -> Unit
    ) {
        // Delegates to retrieveSegmentsAsync; the callback receives null for every failure kind.
        scope.launch {
            val result = retrieveSegmentsAsync(request)
            onResult(result.getOrNull())
        }
    }

    /**
     * Returns success only for a 2xx status with a non-blank body that decodes as
     * CreateCampaignResponse. In order, a failed capped read, a non-2xx status and a blank body
     * each return early with their own failure. Thrown errors are sorted by the outer catches:
     * ResponseException goes to the shared mapper, a timeout to ApiError.Timeout, and I/O and
     * anything else to ApiError.Network with code network_error.
     */
    suspend fun createAsync(request: CreateCampaignRequest): Result<CreateCampaignResponse> {
        // A new key is made per call, so calling createAsync twice with an equal request sends two
        // different keys. Repeating a call does not reuse the earlier key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "create"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                // The URL is resolved on every call from the shared config, from the common path
                // plus an operation name. All six methods pass the same path and differ only in
                // this second argument.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "CREATE_CAMPAIGN"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The request object is handed to the client as the body under a JSON content
                // type; how it becomes bytes is left to the client's setup.
                setBody(request)
            }.execute()
            // The status is read before the body so it can be attached as httpCode to the
            // empty_response and decode_error failures below.
            val statusCode = response.status.value
            // The getOrElse lambda returns from createAsync itself. If the capped read fails, that
            // error is returned unchanged before the status is checked. So a 500 whose body cannot
            // be read reports the read error, not an HTTP error.
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            // Example: a 409 with a JSON error body skips the blank and decode steps, and
            // apiErrorForErrorBody receives 409 and that text. Only the status goes to the log,
            // not the body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank body counts as a failure even on success statuses. A 204 with no content, or
            // a 200 whose body is only whitespace, yields empty_response with httpCode 204 or 200.
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                // Any decode failure, such as a missing required field or malformed JSON, falls to
                // the Exception catch below rather than escaping the method.
                val decoded = json.decodeFromString<CreateCampaignResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                // The decoder's message is logged and also copied into the returned error's
                // message text.
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            // Reached only if the client itself throws for a response status. The mapping and any
            // logging for that case live in apiErrorForResponseException, which gets the tag and
            // operation name for context.
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Placed before the IOException catch, so a request timeout is reported as
            // ApiError.Timeout even where the timeout type is an IOException subtype. When the
            // exception has no message, a fixed text is used.
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            // Connection and stream failures that are not timeouts land here as network_error with
            // the exception kept as cause.
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Catch-all for anything not matched above, including Errors. Because it catches
            // Throwable, the CancellationException catch must stay first, or cancellation would
            // become a network_error result.
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same steps as createAsync with operation "update" in logs and errors. It uses its own
     * endpoint key and decodes UpdateCampaignResponse; each call again gets its own idempotency
     * key.
     */
    suspend fun updateAsync(request: UpdateCampaignRequest): Result<UpdateCampaignResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "update"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                // Only the operation name differs from the create URL; the path stays the same.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "UPDATE_CAMPAIGN"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                // A 2xx body that parses as JSON but not as UpdateCampaignResponse becomes
                // decode_error carrying the 2xx status.
                val decoded = json.decodeFromString<UpdateCampaignResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Retrieval follows the same POST pipeline as the writes, body included, and decodes
     * RetrieveCampaignResponse. The operation name "retrieve" appears in logs and in the mapper's
     * context.
     */
    suspend fun retrieveAsync(request: RetrieveCampaignRequest): Result<RetrieveCampaignResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "retrieve"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "RETRIEVE_CAMPAIGN"))
                contentType(ContentType.Application.Json)
                // Even this read operation sends an Idempotency-Key, freshly made, so no two
                // retrieve calls share one.
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                // A retrieve that succeeds at HTTP level but returns a blank body has already
                // returned empty_response, so only non-blank text reaches this decode.
                val decoded = json.decodeFromString<RetrieveCampaignResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same steps as createAsync for launching a campaign, decoding LaunchCampaignResponse, with
     * "launch" as the operation label.
     */
    suspend fun launchAsync(request: LaunchCampaignRequest): Result<LaunchCampaignResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "launch"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                // The endpoint is resolved with the launch operation name; a failure to resolve it
                // throws inside the try and is caught by the outer catches.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "LAUNCH_CAMPAIGN"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                val decoded = json.decodeFromString<LaunchCampaignResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                // Success is returned only after both the 2xx and non-blank checks above have
                // passed.
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Segment creation shares the campaign path and the same error mapping, decoding
     * CreateSegmentResponse with "createSegment" as the operation label.
     */
    suspend fun createSegmentAsync(request: CreateSegmentRequest): Result<CreateSegmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "createSegment"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                // The segment operations are told apart from the campaign ones only by this name;
                // the path argument is the same.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "CREATE_SEGMENT"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                val decoded = json.decodeFromString<CreateSegmentResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                // The decoded value is wrapped unchanged; no fields are checked after decoding.
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Fetches segments through the same pipeline, decoding RetrieveSegmentResponse. The operation
     * label is "retrieveSegments", which shows up in every log line and error produced here.
     */
    suspend fun retrieveSegmentsAsync(request: RetrieveSegmentRequest): Result<RetrieveSegmentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tagName = "CampaignNetwork"
        val operation = "retrieveSegments"
        try {
            val response = seldaroClient.preparePost {
                method = HttpMethod.Post
                // Uses the segments-retrieval operation name with the shared path.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/campaign/", "RETRIEVE_SEGMENTS"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()
            val statusCode = response.status.value
            val body = response.readCappedResponseBody(tagName, operation).getOrElse { error ->
                return Result.failure(error)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tagName, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tagName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // 2xx + non-blank: a decode failure here is reported as decode_error.
            return try {
                // The segment list type is decoded in one step, so a single bad element fails the
                // whole result as decode_error.
                val decoded = json.decodeFromString<RetrieveSegmentResponse>(body)
                SeldaroLogger.d(tagName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Without this rethrow, a cancel arriving mid-decode would be converted
                // to a decode-error failure instead of unwinding the coroutine.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tagName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (e: CancellationException) {
            // The catches below must not swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tagName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tagName, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tagName, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tagName, "$operation failed: ${e.message}", e)
            // The fallback message is used only when the thrown object has no message of its own.
            return Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * shared() resolves through SeldaroKoin on every call. Whether callers get one instance, and
     * so one coroutine scope, depends on how the graph binds CampaignNetwork.
     */
    companion object {
        /** The shared [CampaignNetwork] from the graph. */
        fun shared(): CampaignNetwork = SeldaroKoin.get<CampaignNetwork>()
    }
}
