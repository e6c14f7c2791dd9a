/*
 * Sends compute-job calls to REST endpoints under /api/compute and turns each reply into a typed
 * response: submit, bulk submit, retrieve, cancel, retry, list and stats. Each call exists in two
 * forms that follow the same path. The endpoint comes from SeldaroConfig, and the request is sent
 * as JSON with a newly generated Idempotency-Key header, except stats, which is a plain GET. The
 * body is then read, the status checked, a blank body rejected, and the rest decoded with the
 * inherited decoder. The callback methods turn every failure into onResult(null). The Async
 * methods return a Result whose failure is an ApiError that separates HTTP errors, empty bodies,
 * decode errors, timeouts and I/O errors. Both forms rethrow CancellationException, so a cancelled
 * coroutine is not reported as a failed request.
 */
package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.SubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.SubmitComputeJobResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobRequest
import com.seldaro.compute.feature.job.model.BulkSubmitComputeJobResponse
import com.seldaro.compute.feature.job.model.RetrieveComputeJobRequest
import com.seldaro.compute.feature.job.model.RetrieveComputeJobResponse
import io.ktor.client.statement.HttpResponse
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.decodeFromString
import com.seldaro.compute.feature.job.model.CancelComputeJobRequest
import com.seldaro.compute.feature.job.model.RetryComputeJobRequest
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.compute.feature.job.model.ListComputeJobsRequest
import com.seldaro.compute.feature.job.model.ListComputeJobsResponse
import io.ktor.client.request.get
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.json.Json

/**
 * Only the callback methods and streamJobLogs carry override. The Async variants are therefore
 * reachable only through a ComputeJobNetwork reference, such as the one shared() returns, and not
 * through IComputeJobNetwork.
 */
class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {
    /**
     * Submits a new compute job. Reports null to [onResult] on any failure.
     */
    override suspend fun submitJob(
        request: SubmitComputeJobRequest,
        onResult: (SubmitComputeJobResponse?) -> Unit,
    ) {
        // Stays null unless decoding runs. A 2xx body holding the JSON literal null also leaves it
        // null, because the serializer below is made nullable.
        var decoded: SubmitComputeJobResponse? = null
        try {
            // The endpoint is built inside the try, so an exception while building it is logged
            // and reported as onResult(null), like any request failure.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")
            // A fresh Idempotency-Key is generated for each call.
            val key = IdempotencyKey.fresh()
            val res = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            // The whole body is read before the status check, but on a non-2xx reply it is
            // discarded; only the status code is logged.
            val bytes = res.bodyAsText()
            // isSuccess covers 200..299. For example, a 409 reply logs "submitJob: HTTP 409" and
            // reports null without looking at the body.
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(TAG, "submitJob: HTTP ${res.status.value}")
                onResult(null)
                return
            }
            // Whitespace-only text counts as blank. A 204 with no content, or a body of spaces,
            // reports null here instead of reaching the decoder, which would throw on it.
            if (bytes.isBlank()) {
                onResult(null)
                return
            }
            // With the nullable serializer, a body of null yields null rather than an exception.
            // Malformed JSON or a shape mismatch throws and ends in the catch below.
            decoded = decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, bytes)
        } catch (cause: Throwable) {
            // CancellationException is a Throwable, so it is tested first. Otherwise a cancelled
            // coroutine would be logged and reported as a failed submit.
            if (cause is CancellationException) throw cause
            SeldaroLogger.e(TAG, "submitJob failed: ${cause.message}", cause)
            onResult(null)
            return
        }
        // Runs outside the try, so an exception thrown by onResult on the success path reaches the
        // caller instead of being logged and turned into null.
        onResult(decoded)
    }

    /**
     * Holds the endpoint path pieces, the log tags and the Koin accessor; none of these depends on
     * an instance.
     */
    companion object {
        /**
         * Log tag used by submitJob, listJobs, getStats, bulkSubmitJobAsync and cancelJobAsync.
         */
        private const val TAG = "ComputeJobNetwork"

        /**
         * Holds the same text as TAG. It is used by bulkSubmitJob and retrieveJob, and the local
         * tag vals in several Async methods shadow it.
         */
        private const val tag = "ComputeJobNetwork"

        /**
         * Service prefix passed as the first argument of getRestApiEndPointFor. COMPUTE_SERVICE
         * holds the same value.
         */
        private const val COMPUTE_API = "/api/compute"
        private const val BULK_JOBS = "/jobs/bulk"
        private const val RETRIEVE_JOBS = "/jobs/retrieve"

        /**
         * Public, unlike the other constants, so code outside the class can read it.
         * cancelJobAsync pairs it with JOBS_CANCEL to build its endpoint.
         */
        const val COMPUTE_SERVICE: String = "/api/compute"
        private const val JOBS_CANCEL: String = "/jobs/cancel"

        /**
         * Looks up the instance in the global Koin container on every call. A ComputeJobNetwork
         * definition must therefore be registered first; Koin's get throws when none is found.
         */
        fun shared(): ComputeJobNetwork = KoinPlatform.getKoin().get()
    }


    /**
     * Same steps as submitJob, against the bulk endpoint. Cancellation is split into its own catch
     * clause rather than tested with is, and logging uses the companion's tag.
     */
    override suspend fun bulkSubmitJob(
        request: BulkSubmitComputeJobRequest,
        onResult: (BulkSubmitComputeJobResponse?) -> Unit
    ) {
        // Built before the try, so an exception from SeldaroConfig here reaches the caller instead
        // of becoming onResult(null), unlike submitJob.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_API, BULK_JOBS)
        var decoded: BulkSubmitComputeJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Read before the status check. On a non-2xx reply the text is dropped, and only the
            // code goes to the log.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "bulkSubmitJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            // A nullable type argument behaves like the nullable serializer in submitJob: a body
            // of null reports null, the same as a failure.
            decoded = decoder.decodeFromString<BulkSubmitComputeJobResponse?>(body)
        } catch (error: CancellationException) {
            throw error	// cancellation propagates instead of being reported as a failure
        } catch (error: Throwable) {
            // Every other throwable ends here, including decode exceptions and any error the
            // client throws, and is logged with its stack before null is reported.
            SeldaroLogger.e(tag, "bulkSubmitJob failed: ${error.message}", error)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Posts a retrieve request with a newly generated Idempotency-Key, although the call only
     * reads data. Status, blank-body and decode handling match bulkSubmitJob.
     */
    override suspend fun retrieveJob(
        request: RetrieveComputeJobRequest,
        onResult: (RetrieveComputeJobResponse?) -> Unit
    ) {
        // Also built outside the try, so a failure here escapes to the caller rather than reaching
        // onResult.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_API, RETRIEVE_JOBS)
        var decoded: RetrieveComputeJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            // For example, a 404 logs "retrieveJob: HTTP 404" and reports null. The caller cannot
            // tell it apart from a network failure.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "retrieveJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            // A body of null and a decode failure both end as onResult(null); only the second one
            // is logged.
            decoded = decoder.decodeFromString<RetrieveComputeJobResponse?>(body)
        } catch (error: CancellationException) {
            throw error	// cancellation propagates instead of being reported as a failure
        } catch (error: Throwable) {
            SeldaroLogger.e(tag, "retrieveJob failed: ${error.message}", error)
            onResult(null)
            return
        }
        onResult(decoded)
    }


    /**
     * Cancel decodes its reply as SubmitComputeJobResponse. The endpoint strings are written
     * inline here, while cancelJobAsync takes them from COMPUTE_SERVICE and JOBS_CANCEL.
     */
    override suspend fun cancelJob(request: CancelComputeJobRequest, onResult: (SubmitComputeJobResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/cancel"
        )
        var decoded: SubmitComputeJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The text is read whatever the status, but only a 2xx reply uses it.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "cancelJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // Local copy of the inherited decoder. The next line pairs it with the nullable
            // serializer, so a body of null reports null rather than throwing.
            val decoder = decoder
            decoded = decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, text)
        } catch (e: Throwable) {
            // Tested before logging, so cancellation is rethrown rather than turned into
            // onResult(null).
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "cancelJob failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same shape as cancelJob, against /jobs/retry, and it also decodes its reply as
     * SubmitComputeJobResponse.
     */
    override suspend fun retryJob(request: RetryComputeJobRequest, onResult: (SubmitComputeJobResponse?) -> Unit) {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/retry"
        )
        var decoded: SubmitComputeJobResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // For example, a 500 reply logs "retryJob: HTTP 500" and calls onResult(null); the
            // error text in the body is not passed on.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeJobNetwork", "retryJob: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            val decoder = decoder
            decoded = decoder.decodeFromString(SubmitComputeJobResponse.serializer().nullable, text)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeJobNetwork", "retryJob failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    // Network calls that list compute jobs, fetch compute statistics and stream job logs,
    // with their response handling.

    override suspend fun listJobs(
        request: ListComputeJobsRequest,
        onResult: (ListComputeJobsResponse?) -> Unit
    ) {
        // Listing is sent as a POST with the request in the body and a newly generated
        // Idempotency-Key, the same as the calls that change jobs.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/list"
        )
        var decoded: ListComputeJobsResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val bodyText = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "listJobs: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            // With a nullable type argument, a body of null reaches onResult as null. That is the
            // same value as every failure path, so callers cannot tell them apart.
            decoded = decoder.decodeFromString<ListComputeJobsResponse?>(bodyText)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "listJobs failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Fetches compute stats.
     *
     * Hits `GET /jobs/stats`.
     *
     * @param onResult Callback with the stats response, or null on failure.
     */
    override suspend fun getStats(onResult: (ComputeStatsResponse?) -> Unit) {
        // Unlike the other callback methods, this is a GET with no request body and no
        // Idempotency-Key header.
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
            "/api/compute",
            "/jobs/stats"
        )
        var decoded: ComputeStatsResponse? = null
        try {
            val response = seldaroClient.get(endpoint)
            val bodyText = response.bodyAsText()
            // For example, a 503 logs "getStats: HTTP 503" and reports null; the body read above
            // is not used.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "getStats: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (bodyText.isBlank()) {
                onResult(null)
                return
            }
            decoded = decoder.decodeFromString<ComputeStatsResponse?>(bodyText)
        } catch (t: Throwable) {
            // Checked before logging so a cancelled stats fetch is rethrown, not reported as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "getStats failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * flow is cold, so nothing runs until a collector starts. Each new collection runs
     * streamJobLogsBody(jobId) again inside this builder block. No catch is placed here, so any
     * exception it throws reaches the collector.
     */
    override fun streamJobLogs(jobId: String): Flow<String> = flow {
        streamJobLogsBody(jobId)
    }

    /**
     * Network layer implementation using Ktor.
     */

    suspend fun submitJobAsync(request: SubmitComputeJobRequest): Result<SubmitComputeJobResponse> {
        // This local tag shadows the companion's tag. Together with operation, it names the call
        // in the log lines and in the calls to readCappedResponseBody and
        // apiErrorForResponseException.
        val tag = "ComputeJobNetwork"
        val operation = "submitJob"
        // One key per submit call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        // Local alias of the inherited decoder, used in the nested decode try below.
        val json = decoder
        return try {
            val client = seldaroClient

            val finalUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/submit")

            val response = client.post(finalUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // readCappedResponseBody yields a Result. getOrElse is inline, so the return in its
            // lambda exits submitJobAsync with that failure unchanged and skips the ApiError
            // mapping below.
            val bodyString = readCappedResponseBody(response, tag, operation) .getOrElse { return Result.failure(it) }

            // The body is read before this check, so apiErrorForErrorBody receives both the status
            // and the server's error text. For example, a 422 with an error payload becomes the
            // ApiError built from (422, payload).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return Result.failure(
                    apiErrorForErrorBody(statusCode, bodyString)
                )
            }

            // A 2xx reply with empty or whitespace text becomes ApiError.Server with code
            // empty_response and the real status. For example, a 204 gives httpCode 204.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            return try {
                // Non-null serializer: a body of null or a shape mismatch throws and becomes
                // decode_error below, unlike submitJob, which reports a null body as a plain null.
                val decoded = json.decodeFromString(SubmitComputeJobResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(
                apiErrorForResponseException(e, tag, operation)
            )
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out",cause =  e))
        } catch (e: java.io.IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed",cause =  e))
        }
    }


    /**
     * Result form of bulkSubmitJob. A non-2xx reply goes through apiErrorForErrorBody, a blank 2xx
     * becomes empty_response and an undecodable 2xx becomes decode_error. Thrown errors are mapped
     * by type in the outer catch clauses.
     */
    suspend fun bulkSubmitJobAsync(request: BulkSubmitComputeJobRequest): Result<BulkSubmitComputeJobResponse> {
        // Fresh key generated once before the request is built
        val idempotencyKey = IdempotencyKey.fresh()
        try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/bulk")

            // Builder form of post: method and URL are set inside the block rather than passed as
            // arguments. The JSON content type and key header follow as in the other calls.
            val response = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            // A failed body read is returned as is, without the error mapping below
            val rawBody = readCappedResponseBody(response, TAG, "bulkSubmitJob")
                .getOrElse { return Result.failure(it) }

            // The status is checked before blankness. For example, a 500 with an empty body
            // reports the HTTP error built from (500, ""), not empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, rawBody))
            }

            // Reached only on a 2xx reply, so the status recorded in empty_response is a success
            // code such as 200 or 204.
            if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", status)
                )
            }
            // The decode has its own try so that a parse failure keeps the HTTP status. For
            // example, a 200 with truncated JSON gives decode_error with status 200.
            try {
                val decoded = decoder.decodeFromString<BulkSubmitComputeJobResponse>(rawBody)
                SeldaroLogger.d(TAG, "bulkSubmitJob: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "bulkSubmitJob: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "bulkSubmitJob"))
        } catch (e: HttpRequestTimeoutException) {
            // Must precede the IOException clause, because the timeout exception is an IOException
            // subtype and would otherwise be reported as network_error.
            SeldaroLogger.e(TAG, "bulkSubmitJob timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "bulkSubmitJob I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // Covers anything not matched above, such as errors from SeldaroConfig or the client
            // setup, with a fixed message when the exception has none.
            SeldaroLogger.e(TAG, "bulkSubmitJob failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Posts a retrieve-job request, then decodes the reply or maps the failure to an ApiError.
    suspend fun retrieveJobAsync(
        request: RetrieveComputeJobRequest,
    ): Result<RetrieveComputeJobResponse> {
        // The key is created before the try. Every retrieve call sends its own key, so two
        // identical requests carry different keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeJobNetwork"
        val operation = "retrieveJob"
        // Typed local copy of the inherited decoder, which is a kotlinx Json instance.
        val decoder: Json = decoder
        // The try is an expression: its value, or the value of whichever catch runs, is the
        // method's result. The explicit returns inside exit early with their own failure.
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/jobs/retrieve",
            )
            val res: HttpResponse = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = res.status.value
            // getOrElse is inline, so this return leaves retrieveJobAsync with the read failure as
            // is.
            val body = readCappedResponseBody(res, tag, operation).getOrElse {
                return Result.failure(it)
            }
            // For example, a 404 with an error body becomes the ApiError that apiErrorForErrorBody
            // builds from (404, body).
            if (!res.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try is the last expression of the outer try block, so its Result is what
            // the method returns on the 2xx path.
            try {
                val decoded = decoder.decodeFromString<RetrieveComputeJobResponse>(body)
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
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Listed before the IOException clause because a timeout is also an IOException; the
            // order keeps it mapped to ApiError.Timeout.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    /**
     * The endpoint comes from COMPUTE_SERVICE and JOBS_CANCEL, where cancelJob spells the strings
     * out. Both forms decode the reply as SubmitComputeJobResponse.
     */
    suspend fun cancelJobAsync(
        request: CancelComputeJobRequest,
    ): Result<SubmitComputeJobResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "cancelJob"
        val json = decoder
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(COMPUTE_SERVICE, JOBS_CANCEL)
            // The method and URL are set inside the builder block, the same as in
            // bulkSubmitJobAsync.
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read leaves through the inline getOrElse with its own failure, before
            // any status check.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            // The status is tested before blankness, so an error reply with no body is still
            // reported as an HTTP error carrying its status code.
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
            // The nested try is returned directly, so its success or decode_error result is the
            // method's value.
            return try {
                val decoded = json.decodeFromString<SubmitComputeJobResponse>(body)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are separated from other I/O errors here because the timeout exception also
            // matches the IOException clause below.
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
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    // MARK: - Retry Job

    /**
     * Retry a compute job (POST /api/compute/jobs/retry).
     *
     * A fresh [IdempotencyKey] is generated **per call** and sent as the
     * `Idempotency-Key` header.
     *
     * @param request The job-retry payload.
     * @return [Result] with the server's [SubmitComputeJobResponse].
     */
    suspend fun retryJobAsync(
        request: RetryComputeJobRequest
    ): Result<SubmitComputeJobResponse> {
        val tag = "ComputeJobNetwork"
        val operation = "retryJob"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        // Every outcome flows back through this try expression. The inner decode try has no
        // return, but as the last expression of the outer block its Result becomes the method's
        // value.
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/retry")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed body read is passed on as the call's failure.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // For example, a 409 reply becomes the ApiError built from (409, body), and the key
            // sent with the request is not reused by later calls.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Separate try so that a decoding failure is reported as decode_error with the 2xx
            // status instead of as network_error.
            try {
                val value = json.decodeFromString<SubmitComputeJobResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(value)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Reached only when the client throws a ResponseException itself; a normally returned
            // error reply was already mapped by the status check.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * POST /api/compute/jobs/list
     *
     * Sends the request with a fresh `Idempotency-Key` header.
     *
     * On success: decodes the response body to [ListComputeJobsResponse]
     */
    public suspend fun listJobsAsync(request: ListComputeJobsRequest): Result<ListComputeJobsResponse> {
        val tag = "ComputeJobNetwork"
        val operation = "listJobs"
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        // Unlike retryJobAsync, this try is a statement, so every branch inside it and every catch
        // returns explicitly.
        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/list")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // An inline getOrElse, so a body-read failure returns from listJobsAsync unchanged.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Returning the nested try passes either the decoded list or a decode_error failure to
            // the caller.
            return try {
                val decoded = json.decodeFromString<ListComputeJobsResponse>(body)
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
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // This clause stays above IOException because the timeout exception is one of its
            // subtypes.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // Sends the stats request, reads the body and maps every outcome to a Result.
    suspend fun getStatsAsync(): Result<ComputeStatsResponse> {
        // GET with no request body and no Idempotency-Key, unlike the POST calls in this class.
        val tag = "ComputeJobNetwork"
        val decoder = decoder
        val op = "getStats"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/stats")
            val response = seldaroClient.get(url)
            val statusCode = response.status.value
            // Read before the when so the non-2xx branch can pass the payload to
            // apiErrorForErrorBody. A read failure returns immediately through the inline
            // getOrElse.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }

            when {
                // Branch order matters. A 503 with an empty body reports the HTTP error, not
                // empty_response, because the status is checked first.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // Reached only on a 2xx reply. For example, 204 with no content gives
                // empty_response with httpCode 204.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = statusCode,
                        )
                    )
                }
                else -> try {
                    // The declared type fixes decodeFromString's type argument. A body of null or
                    // a wrong shape throws into the decode_error branch with the 2xx status.
                    val decoded: ComputeStatsResponse = decoder.decodeFromString(body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = statusCode,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // An HTTP error response, not a transport failure.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // The timeout exception is an IOException subtype, so this clause must stay above the
            // one below to keep timeouts distinct.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Any remaining throwable, such as a failure from SeldaroConfig, becomes
            // ApiError.Network with code network_error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
