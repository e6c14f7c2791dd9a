/*
 * Sends the experiment REST calls (create, update, retrieve, start, pause, complete,
 * recordImpression, recordConversion) as JSON POSTs through seldaroClient. Each request carries a
 * freshly generated Idempotency-Key header and resolves its endpoint from SeldaroConfig. The
 * *Async suspend methods are the main path: they read a size-capped body, check the status, reject
 * blank bodies and decode with the shared json instance, returning a Result whose failure is an
 * ApiError. The callback methods launch those calls on a private supervisor scope and pass
 * getOrNull() to the callback, so every failure arrives as null. The four perform* methods are a
 * separate suspending path that reads the whole body and reports any failure as null, and every
 * path rethrows coroutine cancellation.
 */
package com.seldaro.commerce.feature.experiment.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.experiment.network.CreateExperimentRequest
import com.seldaro.core.feature.experiment.network.CreateExperimentResponse
import com.seldaro.core.feature.experiment.network.ExperimentActionRequest
import com.seldaro.core.feature.experiment.network.ExperimentActionResponse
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
import com.seldaro.core.feature.experiment.network.UpdateExperimentRequest
import com.seldaro.core.feature.experiment.network.UpdateExperimentResponse
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.experiment.network.RecordConversionRequest
import com.seldaro.core.feature.experiment.network.RecordConversionResponse
import com.seldaro.core.feature.experiment.network.RecordImpressionRequest
import com.seldaro.core.feature.experiment.network.RecordImpressionResponse
import com.seldaro.core.feature.experiment.network.RetrieveExperimentRequest
import com.seldaro.core.feature.experiment.network.RetrieveExperimentResponse
import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.network.AppJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.mp.KoinPlatform
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import java.io.IOException
import com.seldaro.core.di.SeldaroKoin
import kotlinx.serialization.decodeFromString
import io.ktor.client.request.preparePost

/**
 * Each instance holds one Json reference and one coroutine scope and no mutable state; shared() in
 * the companion resolves an instance from Koin.
 */
internal class ExperimentNetwork : IExperimentNetwork {
    
    /**
     * Suspends until the POST finishes, then calls onResult with the decoded response or null. A
     * non-2xx status, a blank body, a body that is literally JSON null, and any thrown error all
     * produce null, so the caller cannot tell them apart. Cancellation is rethrown without calling
     * onResult.
     */
    suspend fun performCreate(
        request: CreateExperimentRequest,
        onResult: (response: CreateExperimentResponse?) -> Unit
    ) {
        // The endpoint lookup sits outside the try, so an exception from SeldaroConfig propagates
        // to the caller instead of becoming onResult(null).
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/experiment/", "CREATE_EXPERIMENT")
        
        try {
            // A new key is generated on every call, so calling performCreate twice with the same
            // request sends two different Idempotency-Key values.
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(urlPath)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The whole body is read with bodyAsText before the status check, with no size cap;
            // the *Async methods read through readCappedResponseBody instead.
            val rawText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                        "ExperimentNetwork",
                        "create: HTTP ${response.status.value}"
                    )
                
                onResult(null)
                return
            }
            // Blank means empty or whitespace only, for example "" or "  \n". Returning null here
            // means the decoder never sees such a body, so it is not logged as "create failed".
            if (rawText.isBlank()) {
                onResult(null)
                return
            }
            // Decoding to a nullable type makes a body of just null succeed with a null result.
            // Malformed or mismatched JSON throws, and the catch below logs it and reports null.
            val parsed = json.decodeFromString<CreateExperimentResponse?>(rawText)
            onResult(parsed)
        } catch (e: Throwable) {
            // Without this rethrow, catching Throwable would swallow coroutine cancellation, and
            // the caller would carry on as though the request had only failed.
            if (e is CancellationException) throw e
            
            SeldaroLogger.e("ExperimentNetwork", "create failed", e)
            onResult(null)
        }
    }

    /**
     * Runs the same flow as performCreate for the complete operation: the endpoint is resolved
     * outside the try, the whole body is read, and every failure case reports null.
     */
    suspend fun performComplete(
        request: ExperimentActionRequest,
        onResult: (response: ExperimentActionResponse?) -> Unit
    ) {
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/experiment/", "COMPLETE_EXPERIMENT")
        
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(urlPath)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read even for an error status. It is only used in the success branch,
            // and a read failure is caught below as "complete failed".
            val rawText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                        "ExperimentNetwork",
                        "complete: HTTP ${response.status.value}"
                    )
                
                onResult(null)
                return
            }
            if (rawText.isBlank()) {
                onResult(null)
                return
            }
            
            val parsed = json.decodeFromString<ExperimentActionResponse?>(rawText)
            onResult(parsed)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "complete failed", e)
            onResult(null)
        }
    }

    /**
     * Accepts a nullable request and passes it directly to setBody. It uses the post(url) overload
     * rather than url() inside the builder, and handles the response like performCreate.
     */
    suspend fun performStart(
        request: ExperimentActionRequest?,
        onResult: (ExperimentActionResponse?) -> Unit,
    ) {
        // This lookup is also outside the try, so a configuration failure escapes to the caller
        // rather than reaching onResult.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/experiment/",
            "START_EXPERIMENT"
        )
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "start: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            // serializer().nullable is the explicit form of
            // decodeFromString<ExperimentActionResponse?>: a body of null decodes to null instead
            // of throwing.
            onResult(
                json.decodeFromString(
                    ExperimentActionResponse.serializer().nullable,
                    bodyText,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "start failed", e)
            onResult(null)
        }
    }

    /**
     * Update counterpart of performStart, with a nullable request, a fresh key and a whole-body
     * read. Every failure becomes onResult(null), and cancellation is rethrown.
     */
    suspend fun performUpdate(
        request: UpdateExperimentRequest?,
        onResult: (UpdateExperimentResponse?) -> Unit,
    ) {
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/experiment/",
            "UPDATE_EXPERIMENT"
        )
        try {
            val key = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }

            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ExperimentNetwork", "update: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            onResult(
                json.decodeFromString(
                    UpdateExperimentResponse.serializer().nullable,
                    bodyText,
                )
            )
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ExperimentNetwork", "update failed", e)
            onResult(null)
        }
    }

    // Runs the experiment calls on a background scope and reports results to callbacks.

    companion object {
        /**
         * Resolves from the global Koin context on every call, so an ExperimentNetwork definition
         * must be registered before first use or Koin throws.
         */
        fun shared(): ExperimentNetwork = KoinPlatform.getKoin().get()

        /**
         * Only startAsync, completeAsync and recordConversionAsync read TAG, and only
         * recordConversionAsync reads PATH_PREFIX. The other methods pass the same strings as
         * literals, so editing these constants changes only those three methods.
         */
        private const val TAG = "ExperimentNetwork"
        private const val PATH_PREFIX = "/api/experiment/"
    }

    /**
     * Every decode in the class goes through this AppJson instance. Its configuration decides
     * which bodies count as decode failures, for example whether unknown keys are accepted.
     */
    val json: Json = AppJson.json

    /**
     * With SupervisorJob, one failed launch does not cancel the scope or its other coroutines.
     * Dispatchers.Default runs each callback on a background thread, not the caller's thread. The
     * SeldaroScope element is part of the context of every coroutine launched here.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            SeldaroScope.loggingExceptionHandler("ExperimentNetwork"),
    )

    /**
     * Returns at once. The request runs on scope, and onResult later receives the response or
     * null, because getOrNull() drops the ApiError from createAsync. An exception raised outside
     * createAsync's own try, such as one thrown by onResult, goes to the scope's context rather
     * than to the caller.
     */
    override fun create(
        request: CreateExperimentRequest,
        onResult: (CreateExperimentResponse?) -> Unit,
    ) {
        scope.launch { onResult(createAsync(request).getOrNull()) }
    }
    /**
     * Fire-and-forget wrapper over updateAsync. onResult sees only null, so it cannot tell an HTTP
     * error from an empty body, a decode error, a timeout or a network failure.
     */
    override fun update(
        request: UpdateExperimentRequest,
        onResult: (UpdateExperimentResponse?) -> Unit,
    ) {
        scope.launch { onResult(updateAsync(request).getOrNull()) }
    }
    /**
     * Same launch-and-callback pattern over retrieveAsync. Overlapping calls run concurrently, and
     * this code imposes no order between their callbacks.
     */
    override fun retrieve(
        request: RetrieveExperimentRequest,
        onResult: (RetrieveExperimentResponse?) -> Unit,
    ) {
        scope.launch { onResult(retrieveAsync(request).getOrNull()) }
    }
    override fun start(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse?) -> Unit,
    ) {
        scope.launch { onResult(startAsync(request).getOrNull()) }
    }
    override fun pause(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse?) -> Unit,
    ) {
        scope.launch { onResult(pauseAsync(request).getOrNull()) }
    }
    override fun complete(
        request: ExperimentActionRequest,
        onResult: (ExperimentActionResponse?) -> Unit,
    ) {
        scope.launch { onResult(completeAsync(request).getOrNull()) }
    }
    /**
     * The Job returned by launch is discarded here as in the other wrappers, so a single call
     * cannot be cancelled on its own.
     */
    override fun recordImpression(
        request: RecordImpressionRequest,
        onResult: (RecordImpressionResponse?) -> Unit,
    ) {
        scope.launch { onResult(recordImpressionAsync(request).getOrNull()) }
    }
    override fun recordConversion(
        request: RecordConversionRequest,
        onResult: (RecordConversionResponse?) -> Unit,
    ) {
        scope.launch { onResult(recordConversionAsync(request).getOrNull()) }
    }

    /**
     * Returns Result.success only for a 2xx status with a non-blank body that decodes as
     * CreateExperimentResponse; every other outcome is a Result.failure holding an ApiError. For
     * example, 409 with any body gives apiErrorForErrorBody(409, body), 200 with "" gives
     * Server("empty_response", …, 200), and 200 with "{" gives Server("decode_error", …, 200).
     */
    override suspend fun createAsync(request: CreateExperimentRequest): Result<CreateExperimentResponse> {
        val tag = "ExperimentNetwork"
        val op = "create"
        // Created before the try, so an exception from IdempotencyKey.fresh() propagates to the
        // caller instead of becoming a Result.failure. The other *Async methods place the key the
        // same way.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/experiment/", "CREATE_EXPERIMENT")
            // The endpoint lookup and request building are inside the try, so an exception from
            // either becomes a network_error failure in the Throwable branch.
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured once so the same number goes into every ApiError built below.
            val status = response.status.value
            // Body reading can fail on its own (e.g. size cap); pass that failure through
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // The status alone decides this branch, whatever the body holds; the body is passed
            // along so the error can be built from both.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // Reached only for 2xx, so a 204, or a 200 whose body is whitespace, is reported as a
            // server error rather than an empty success.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // The inner try keeps decoding separate, so a serialization error maps to decode_error
            // with the real status instead of falling to the outer branches as network_error.
            // CancellationException is listed first because it is itself an Exception and would
            // otherwise be caught as a decode error.
            try {
                val decoded = json.decodeFromString<CreateExperimentResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Covers a client that throws ResponseException for an error status instead of
            // returning the response. The status check above handles the returned case, and this
            // branch does no logging of its own.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Catch clauses are tried in order, so this branch must stay ahead of the broader
            // IOException and Throwable branches to yield ApiError.Timeout rather than a network
            // error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // A null exception message falls back to "Request timed out", and the same ?:
            // fallbacks give every ApiError built here a non-null message.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Anything not matched above lands here and is also labelled network_error, even when
            // it did not come from the network.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Network client for the experiment REST endpoints. Provides `updateAsync`,
     * returning `Result<UpdateExperimentResponse>`.
     */

    /** Sends one POST to update an experiment; not retried. */
    override suspend fun updateAsync(request: UpdateExperimentRequest): Result<UpdateExperimentResponse> {
        // Fresh idempotency key sent with the request.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val operation = "update"

        return try {
            // The endpoint is resolved inside the argument of post within the try, so a failing
            // SeldaroConfig lookup becomes a network_error failure rather than an exception.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "UPDATE_EXPERIMENT")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // Extension-call form of readCappedResponseBody. On a read failure it returns at once,
            // before the status is examined.
            val text = response.readCappedResponseBody(tag, operation).getOrElse { return Result.failure(it) }

            // For example, 500 with the body "oops" returns
            // Result.failure(apiErrorForErrorBody(500, "oops")).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }

            try {
                val decoded = json.decodeFromString<UpdateExperimentResponse>(text)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }


    /**
     * Fetches an experiment with a POST that carries the request as JSON, and handles the result
     * like createAsync. A 200 with an empty body therefore fails with empty_response; it does not
     * mean "not found".
     */
    override suspend fun retrieveAsync(
        request: RetrieveExperimentRequest
    ): Result<RetrieveExperimentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val action = "retrieve"
        return try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                // url() is called inside the builder lambda, so the configuration lookup runs
                // while the request is built, still within the try.
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "RETRIEVE_EXPERIMENT"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    request
                )
            }
            val status = response.status.value
            val body = readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // The target type is non-null, so a body of literally null fails to decode and
                // becomes decode_error, unlike the nullable decode in the perform* methods.
                val decoded = json.decodeFromString<RetrieveExperimentResponse>(body)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, action))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$action timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // === IExperimentNetwork ===

    /** Starts the experiment described by the supplied request. */
    override suspend fun startAsync(request: ExperimentActionRequest): Result<ExperimentActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val op = "start"
        // The if/else chain below is the value of the try expression, so each branch's Result is
        // returned without an explicit return; only the body-read failure uses an early return.
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/experiment/", "START_EXPERIMENT"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Here the lambda names its parameter error; its return still leaves startAsync with
            // the read failure, and the status is never checked.
            val payload = response.readCappedResponseBody(tag, op).getOrElse { error ->
                return Result.failure(error)
            }

            // Traced: status 503 takes this branch whatever the payload holds, status 200 with
            // payload " " takes the blank branch, and status 200 with valid JSON reaches the
            // decode.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, payload))
            } else if (payload.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        statusCode,
                    ),
                )
            } else {
                try {
                    val decoded = json.decodeFromString<ExperimentActionResponse>(payload)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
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
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * [IExperimentNetwork] — Ktor/KMP implementation.
     *
     *  - builds requests via [seldaroClient] and reads the response body **capped**
     *    via [readCappedResponseBody], `tag = "ExperimentNetwork"`;
     *  - success bodies are decoded with [json];
     *  - every `Result.failure` is a typed [ApiError].
     *
     * The endpoint is resolved from [SeldaroConfig] on every request.
     *
     * Obtained via the [shared] accessor, which resolves the instance from the
     * root Koin scope.
     */

    public override suspend fun pauseAsync(
        request: ExperimentActionRequest,
    ): Result<ExperimentActionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val op = "pause"
        // The try is a statement here, not an expression, so every branch, including each catch
        // clause, carries its own return.
        try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/experiment/", "PAUSE_EXPERIMENT")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The same early return from the inline getOrElse: a capped-read failure is returned
            // as-is, without an HTTP status check or a log line from this method.
            val body = readCappedResponseBody(response, tag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            // Returning the inner try expression sends either the decoded success or decode_error
            // straight out; nothing after it runs.
            return try {
                val decoded = json.decodeFromString<ExperimentActionResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e),
            )
        }
    }

    // =========================================================================
    // MARK: - complete
    // =========================================================================

    override suspend fun completeAsync(
        request: ExperimentActionRequest,
    ): Result<ExperimentActionResponse> {
        val op = "complete"
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val httpResponse = seldaroClient.post(
                SeldaroConfig.shared()
                    .getRestApiEndPointFor("/api/experiment/", "COMPLETE_EXPERIMENT")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // TAG holds the same string as the literal tag in the other methods, so log lines from
            // every operation share one tag.
            val text = readCappedResponseBody(httpResponse, TAG, op)
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            return try {
                val decoded = json.decodeFromString<ExperimentActionResponse>(text)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * Same contract as the other async methods, but builds the request with preparePost and runs
     * it with execute(). The response is then handled as it is elsewhere.
     */
    override suspend fun recordImpressionAsync(
        request: RecordImpressionRequest,
    ): Result<RecordImpressionResponse> {
        // Fresh key, sent on the request as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ExperimentNetwork"
        val op = "recordImpression"
        try {
            val httpClient = seldaroClient
            val restApiEndPointUrl: String = SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/experiment/",
                    "RECORD_IMPRESSION",
            )

            // preparePost only describes the request as an HttpStatement; nothing is sent until
            // execute() is called below.
            val httpStatement = httpClient.preparePost(restApiEndPointUrl) {
                contentType(ContentType.Application.Json); header(
                "Idempotency-Key",
                idempotencyKey
            ); setBody(request)
            }

            val response = httpStatement.execute()
            val responseStatus = response.status.value
            // A capped-read failure returns immediately, so the HTTP status below is only checked
            // once the body has been read successfully.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($responseStatus)")
                return Result.failure(apiErrorForErrorBody(responseStatus, body))
            }

            // The whole if/else is returned as one expression: a blank body yields empty_response,
            // and otherwise the result of the decode is returned.
            return if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body"); Result.failure(
                ApiError.Server(
                    code = "empty_response", message = "Server returned empty response",
                    httpCode = responseStatus
                )
            )
            } else {
                // Decode failure is reported as a server error (decode_error),
                // not as a network error.
                try {
                    // The success log is attached with also, so it runs only after
                    // decodeFromString has returned without throwing.
                    Result.success(json.decodeFromString<RecordImpressionResponse>(body))
                        .also { SeldaroLogger.d(tag, "$op: success") }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            responseStatus,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Extension-call form of apiErrorForResponseException, given the same tag and op as
            // the log lines in the other branches.
            return Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = t.message ?: "Network request failed",
                    cause = t
                )
            )
        }
    }

    /**
     * Uses PATH_PREFIX and TAG instead of literals, and the fixed op string "recordConversion". It
     * returns success only for a 2xx, non-blank body that decodes as RecordConversionResponse.
     */
    override suspend fun recordConversionAsync(
        request: RecordConversionRequest,
    ): Result<RecordConversionResponse> {
        // Fresh Idempotency-Key sent with this request.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            // The endpoint is resolved inside the try, so a configuration failure becomes
            // network_error rather than escaping to the caller.
            val response = seldaroClient.post(SeldaroConfig.shared().getRestApiEndPointFor(PATH_PREFIX, "RECORD_CONVERSION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val code = response.status.value
            val body = response.readCappedResponseBody(TAG, "recordConversion").getOrElse {
                return Result.failure(it)
            }
            // For example, a 401 with an error JSON body returns apiErrorForErrorBody(httpCode =
            // 401, body = that text).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "recordConversion: HTTP error ($code)")
                return Result.failure(
                    apiErrorForErrorBody(httpCode = code, body = body),
                )
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "recordConversion: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = code),
                )
            }
            // This inner try is the last expression of the outer try, so its success or
            // decode_error is the method's return value.
            try {
                Result.success(json.decodeFromString<RecordConversionResponse>(body))
                    .also { SeldaroLogger.d(TAG, "recordConversion: success") }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "recordConversion: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = code),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The method argument receives the same op string used in this method's log lines,
            // keeping error reports and logs aligned.
            Result.failure(
                e.apiErrorForResponseException(
                    tag = TAG,
                    method = "recordConversion",
                ),
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "recordConversion timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "recordConversion I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "recordConversion failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}

