/*
 * Sends compute-schedule operations (list, create, pause, resume, delete and run now) as JSON
 * POSTs, each with an Idempotency-Key made inside the method. There are two families of methods.
 * The callback overrides read the whole body with bodyAsText and give the callback either the
 * decoded value or null. The Async methods read the body through readCappedResponseBody and return
 * a Result whose failures are ApiError values. Both follow the same order: build the URL from
 * SeldaroConfig, post, read the body, check the status, reject a blank body, then decode with
 * decoder. The class has no mutable fields of its own, and every method rethrows
 * CancellationException instead of turning it into null or a failure.
 */
package com.seldaro.compute.feature.schedule.network

import io.ktor.client.request.prepareRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesRequest
import com.seldaro.compute.feature.schedule.model.ListComputeSchedulesResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform
import com.seldaro.compute.feature.schedule.model.CreateComputeScheduleRequest
import com.seldaro.compute.feature.schedule.model.ScheduleResponse
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import com.seldaro.compute.feature.schedule.model.ScheduleActionRequest
import kotlinx.serialization.builtins.nullable
import com.seldaro.compute.feature.schedule.model.RunNowResponse
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import io.ktor.client.request.preparePost

/**
 * REST calls for compute schedules.
 */
class ComputeScheduleNetwork : BaseNetwork(), IComputeScheduleNetwork {

    /**
     * Holds the log tag, the base path and the Koin lookup. BASE is read only by pauseSchedule and
     * resumeSchedule; every other method passes the same "/api/compute" string as a literal.
     */
    companion object {
        /**
         * Read by call, pauseSchedule and resumeSchedule. The other methods log under the same
         * string, either as a literal or through a local or the private tag field.
         */
        private const val TAG = "ComputeScheduleNetwork"
        /**
         * Passed as the first argument of getRestApiEndPointFor, which builds the full URL from it
         * and an endpoint path such as "/schedules/pause".
         */
        private const val BASE = "/api/compute"

        /** Resolves the instance from Koin's root scope. */
        fun shared(): ComputeScheduleNetwork = KoinPlatform.getKoin().get<ComputeScheduleNetwork>()
    }

    /**
     * POSTs [body] as JSON with a fresh idempotency key and delivers the
     * decoded body to [onResult], or null on a non-2xx status, a blank body
     * or any failure (logged). [CancellationException] is rethrown.
     */
    private suspend inline fun <reified REQ : Any, reified RESP : Any?> call(
        endpoint: String,
        body: REQ,
        callName: String,
        crossinline onResult: (RESP?) -> Unit,
    ) {
        // The base is given here as a literal rather than BASE. The endpoint comes from the
        // caller; listSchedules passes "/schedules/list".
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", endpoint)
        // Stays null until the decode succeeds. The callback is called with it after the try, so
        // the success path calls onResult outside the catch block.
        var decoded: RESP? = null
        try {
            // Each invocation makes a new key, so calling this method twice with the same request
            // sends two different Idempotency-Key values.
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse =
                seldaroClient.post {
                    // Ktor's post already uses POST; the assignment sets the same method again.
                    method = HttpMethod.Post
                    url(endpointUrl)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(body)
                }
            // Reads the entire body into a String with no size limit, unlike the Async methods,
            // which go through readCappedResponseBody. The body is read even when the status is
            // about to be rejected.
            val text = response.bodyAsText()
            // Any non-2xx status gives null and drops the body. Only the numeric status is logged,
            // under the fixed "shared:" prefix rather than callName.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty or whitespace-only body gives null without any log line, so the caller
            // cannot tell it apart from an HTTP failure.
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // The decode needs a reified type, which is why call is inline with reified type
            // parameters. Decoding as RESP? means a body of exactly "null" decodes to null and
            // reaches onResult(null), just like a failure.
            decoded = decoder.decodeFromString<RESP?>(text)
        } catch (e: Throwable) {
            // CancellationException is rethrown so coroutine cancellation reaches the caller.
            // Every other Throwable, including decode errors and Errors, is logged under callName
            // and becomes null.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$callName failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Reached only when the decode succeeded. Every other path has already returned after
        // calling onResult once.
        onResult(decoded)
    }

    /**
     * Only this override uses call. The type arguments are inferred from request and onResult,
     * giving REQ = ListComputeSchedulesRequest and RESP = ListComputeSchedulesResponse; the other
     * overrides repeat the same steps inline.
     */
    override suspend fun listSchedules(
        request: ListComputeSchedulesRequest,
        onResult: (ListComputeSchedulesResponse?) -> Unit,
    ) = call("/schedules/list", request, "listSchedules", onResult)

    // Posts the schedule request and passes the decoded response, or null on any failure, to the callback.
    override suspend fun createSchedule(request: CreateComputeScheduleRequest, onResult: (ScheduleResponse?) -> Unit) {
        // Follows the same steps as call, but builds the request through HttpRequestBuilder and
        // prepareRequest instead of the post DSL.
        val path = "/schedules/create"
        val operation = "createSchedule"
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var decoded: ScheduleResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // The builder is filled before prepareRequest is called. The method is set to POST
            // here and again below, so the second assignment is the value that counts.
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", idempotencyKey)
            builder.setBody(request)
            builder.method = HttpMethod.Post
            // execute() without a block returns the HttpResponse, whose body is then read with
            // bodyAsText just as in call.
            val response = seldaroClient.prepareRequest(builder).execute()
            val body = response.bodyAsText()
            // Non-2xx gives null and logs only the status, matching call.
            if (!response.status.isSuccess()) { SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}"); onResult(null); return }
            if (body.isBlank()) {
                onResult(null)
                return
            } else {
                // Nullable decode, so a literal "null" body gives onResult(null) through the
                // normal path rather than the catch.
                decoded = decoder.decodeFromString<ScheduleResponse?>(body)
            }
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeScheduleNetwork", "$operation failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    // Pause and resume post to the schedule endpoints and pass the decoded response,
    // or null on failure, to the callback.

    override suspend fun pauseSchedule(
        request: ScheduleActionRequest,
        onResult: (response: ScheduleResponse?) -> Unit
    ) {
        // Uses BASE for the base path, which is the same value the other methods pass as a
        // literal.
        val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE, "/schedules/pause")
        var decoded: ScheduleResponse? = null
        try {
            // A new key per call, generated inside the try so a failure here also becomes
            // onResult(null).
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // The explicit nullable serializer does the same job as the reified
            // decodeFromString<ScheduleResponse?> used in createSchedule.
            decoded = decoder.decodeFromString(ScheduleResponse.serializer().nullable, text)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "pauseSchedule failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Identical to pauseSchedule except for the "/schedules/resume" path and the log text.
     */
    override suspend fun resumeSchedule(
        request: ScheduleActionRequest,
        onResult: (response: ScheduleResponse?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor(BASE, "/schedules/resume")
        var decoded: ScheduleResponse? = null
        try {
            val key = IdempotencyKey.fresh()

            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (text.isBlank()) {
                onResult(null)
                return
            }
            // A "null" body decodes to null and is delivered as a null result, the same as a
            // failure.
            decoded = decoder.decodeFromString(ScheduleResponse.serializer().nullable, text)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e(TAG, "resumeSchedule failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Async writes on the compute service. Every POST carries a fresh,
     * per-call Idempotency-Key (IdempotencyKey).
     */
    override suspend fun deleteSchedule(request: ScheduleActionRequest, onResult: (ScheduleResponse?) -> Unit) {
        // Builds the request the same way as createSchedule, but holds the client in a local
        // first.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")
        var decoded: ScheduleResponse? = null
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", key)
            builder.setBody(request)
            // The second assignment of POST leaves the method unchanged.
            builder.method = HttpMethod.Post
            val response: HttpResponse = client.prepareRequest(builder).execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            // A blank body returns null without logging, whereas a non-2xx status is logged.
            if (raw.isBlank()) { onResult(null); return }
            val json = decoder
            decoded = json.decodeFromString(ScheduleResponse.serializer().nullable, raw)
        } catch (t: Throwable) {
            // Cancellation propagates; all other failures are logged under "deleteSchedule" and
            // reported as null.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Same flow as deleteSchedule, decoding RunNowResponse from "/schedules/run-now" instead of
     * ScheduleResponse.
     */
    override suspend fun runNow(request: ScheduleActionRequest, onResult: (RunNowResponse?) -> Unit) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/run-now")
        var decoded: RunNowResponse? = null
        try {
            val key = IdempotencyKey.fresh()
            val client = seldaroClient
            val builder = HttpRequestBuilder()
            builder.method = HttpMethod.Post
            builder.url(url)
            builder.contentType(ContentType.Application.Json)
            builder.header("Idempotency-Key", key)
            builder.setBody(request)
            builder.method = HttpMethod.Post
            val response: HttpResponse = client.prepareRequest(builder).execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "shared: HTTP ${response.status.value}")
                onResult(null); return
            }
            if (raw.isBlank()) { onResult(null); return }
            val json = decoder
            // Nullable decode, so a "null" body arrives at the callback as null.
            decoded = json.decodeFromString(RunNowResponse.serializer().nullable, raw)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeScheduleNetwork", "runNow failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    // Posts the request to the schedule list endpoint and maps every failure to an ApiError result.
    suspend fun listSchedulesAsync(
        request: ListComputeSchedulesRequest
    ): Result<ListComputeSchedulesResponse> {
        // Unlike the callback methods, this one returns a Result. The failure is always an
        // ApiError built here or returned by the readCappedResponseBody, apiErrorForErrorBody or
        // apiErrorForResponseException helpers.
        val logTag = "ComputeScheduleNetwork"
        val op = "listSchedules"
        // Generated before the try, so anything IdempotencyKey.fresh() throws escapes as it is
        // instead of becoming a Result failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        try {
            val client = seldaroClient
            // The URL is resolved inside the try, so a failure in SeldaroConfig ends up in the
            // final Throwable catch as a network_error failure.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/list")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // The status is captured before the body is read, so it can go into both error-body
            // mapping and the Server errors below.
            val httpStatus = response.status.value
            // getOrElse is inline, so this return leaves listSchedulesAsync with the helper's own
            // failure unchanged. The body is read before the status check so that a non-2xx error
            // body can be passed to apiErrorForErrorBody.
            val body = readCappedResponseBody(response, logTag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($httpStatus)")
                // The error is classified from both the status and the error body. The details of
                // that classification live in apiErrorForErrorBody.
                return Result.failure(apiErrorForErrorBody(httpStatus, body))
            }

            // A 2xx status with an empty or whitespace-only body is a failure. For example, a 204
            // with no body gives ApiError.Server("empty_response", "Server returned empty
            // response", 204).
            if (body.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        httpStatus
                    )
                )
            }

            // Only the decode sits in this inner try, so a malformed 2xx body becomes decode_error
            // rather than network_error. The type is non-null, so a body of "null" also fails here
            // and is reported as decode_error.
            return try {
                val decoded = json.decodeFromString<ListComputeSchedulesResponse>(body)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        "decode_error",
                        "Response could not be decoded: ${e.message}",
                        httpStatus
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException carries the failed response, and apiErrorForResponseException
            // maps it using the tag and operation name.
            return Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Network access for compute schedules.
     */

    // region Singleton

    // endregion

    // MARK: - Schedule Operations

    /**
     * This function creates a new compute schedule and returns the server-created object.
     * Each call is sent with a fresh idempotency key.
     */
    suspend fun createScheduleAsync(request: CreateComputeScheduleRequest): Result<ScheduleResponse> {
        // As in listSchedulesAsync, the key is created outside the try, and every outcome other
        // than cancellation becomes a Result.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        // This local String named method hides the request builder's method property inside the
        // post lambda, which is why the lambda below writes this.method.
        val method = "createSchedule"
        // This local shadows the member decoder of the same name, so the value is read once before
        // the try.
        val decoder = decoder

        try {
            val client = seldaroClient
            // Resolving the URL inside the try turns a configuration failure into a network_error
            // result.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/create")

            val response = client.post {
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            // Stream body with cap.
            val statusCode = response.status.value
            // A failed capped read returns its failure directly from createScheduleAsync, because
            // getOrElse is inline and allows a non-local return.
            val text = readCappedResponseBody(response, tag, method).getOrElse {
                return Result.failure(it)
            }

            // Non-2xx bodies go to apiErrorForErrorBody, which receives the raw text that was read
            // under the cap.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, text))
            }
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // The decode is a try expression. Its catch returns from the function, so decoded is
            // assigned only when parsing succeeds.
            val decoded = try {
                decoder.decodeFromString(ScheduleResponse.serializer(), text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }

            // The success log runs only after a successful decode and directly before the Result
            // is returned.
            SeldaroLogger.d(tag, "$method: success")
            return Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor fired the per-call deadline.
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    /** Pauses a schedule on the server, turning every outcome into a [Result]. */
    suspend fun pauseScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        // The whole body is a try expression. Values from the catch branches become the result,
        // while the early returns inside the try leave the function directly.
        val requestId = IdempotencyKey.fresh()
        val tag = "ComputeScheduleNetwork"
        val operation = "pauseSchedule"
        val json = decoder
        return try {
            val client = seldaroClient
            // Uses a literal base, like every Async method, rather than BASE.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/pause")
            val res = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", requestId)
                setBody(request)
            }
            val status = res.status.value
            // On a failed read, the helper's failure is returned as it is, without wrapping it in
            // a different ApiError.
            val body = readCappedResponseBody(res, tag, operation).getOrElse { return Result.failure(it) }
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
            // This inner try is the last expression of the outer try, so its success or
            // decode_error value becomes the function's return value.
            try {
                val decoded = json.decodeFromString<ScheduleResponse>(body)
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
            // The branch yields the mapped failure as the value of the try expression rather than
            // using a return statement.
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
     * Only resumeScheduleAsync reads this field. The other methods declare a local of the same
     * name or use TAG or a literal.
     */
    private val tag = "ComputeScheduleNetwork"

    /**
     * Same mapping as pauseScheduleAsync, but it logs through the tag field and uses the post(url)
     * overload, which sets both the URL and POST, so no method assignment is needed.
     */
    suspend fun resumeScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "resumeSchedule"
        // This local shadows the member decoder for the rest of the method.
        val decoder = decoder
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/resume")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read under the cap before the status check, so the error path has the
            // body available.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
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
            try {
                // A non-null decode, so a body of "null" or a body that doesn't match
                // ScheduleResponse becomes decode_error.
                val decoded = decoder.decodeFromString<ScheduleResponse>(body)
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
            // The mapped error is the value of the try expression.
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
     * The same outcome mapping as the other Async methods. It prepares the request with
     * preparePost and execute, and sorts failures in a single catch using a when.
     */
    suspend fun deleteScheduleAsync(request: ScheduleActionRequest): Result<ScheduleResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        try {
            val client = seldaroClient
            val endPoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/delete")

            // preparePost builds an HttpStatement, and execute() without a block runs it and
            // returns the response.
            val httpResponse = client.preparePost {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.execute()

            val status = httpResponse.status.value
            // A failed capped read returns that failure unchanged.
            val responseBody = readCappedResponseBody(httpResponse, "ComputeScheduleNetwork", "deleteSchedule")
                .getOrElse { return Result.failure(it) }

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: HTTP error ($status)")
                return Result.failure(
                    apiErrorForErrorBody(status, responseBody),
                )
            }

            // A 2xx status with a blank body becomes empty_response carrying the actual status
            // code.
            if (responseBody.isBlank()) {
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = status,
                    ),
                )
            }

            return try {
                val parsed = json.decodeFromString<ScheduleResponse>(responseBody)
                SeldaroLogger.d("ComputeScheduleNetwork", "deleteSchedule: success")
                Result.success(parsed)
            } catch (error: Exception) {
                // This catch takes Exception, so CancellationException has to be tested and
                // rethrown explicitly before a decode failure is reported.
                if (error is CancellationException) throw error
                SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule: 2xx body failed to decode: ${error.message}", error)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${error.message}",
                        httpCode = status,
                    ),
                )
            }
        } catch (error: Throwable) {
            // Cancellation is rethrown before the when, so it never becomes a Network failure.
            if (error is CancellationException) throw error
            // The branches are tested in order. ResponseException and HttpRequestTimeoutException
            // must come before IOException, since Ktor's timeout exception is an IOException and
            // would otherwise be reported as network_error.
            return when (error) {
                is ResponseException -> Result.failure(
                    apiErrorForResponseException(error, "ComputeScheduleNetwork", "deleteSchedule"),
                )

                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule timed out: ${error.message}", error)
                    Result.failure(
                        ApiError.Timeout(
                            message = error.message ?: "Request timed out",
                            cause = error,
                        ),
                    )
                }

                is IOException -> {
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule I/O error: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network I/O error",
                            cause = error,
                        ),
                    )
                }

                else -> {
                    // Anything not matched above, including Errors, becomes network_error with a
                    // default message when none is present.
                    SeldaroLogger.e("ComputeScheduleNetwork", "deleteSchedule failed: ${error.message}", error)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network request failed",
                            cause = error,
                        ),
                    )
                }
            }
        }
    }


    /**
     * Same mapping as the other Async methods, for "/schedules/run-now", decoding a
     * RunNowResponse.
     */
    suspend fun runNowAsync(request: ScheduleActionRequest): Result<RunNowResponse> {
        // A fresh idempotency key per call.
        val idempotencyKey = IdempotencyKey.fresh()
        // A local tag that shadows the private tag field holding the same string.
        val tag = "ComputeScheduleNetwork"
        val operation = "runNow"
        // Hoisted so the inner decode/catch can reach it.
        val json = decoder
        try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/schedules/run-now")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // The explicit type argument gives setBody the same type it would otherwise infer
                // from request.
                setBody<ScheduleActionRequest>(request)
            }
            val status = response.status.value
            // Handled in two steps instead of with getOrElse. A failure is returned by the next
            // line, so getOrThrow after it can only return the text.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val text = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // Parse the error envelope and classify from the HTTP status + server error code.
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // A 2xx status with an empty or whitespace-only body is reported as empty_response
            // with that status.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // A 2xx body that fails to decode becomes a `Server` error with the stable
            // `decode_error` code rather than a raw error. Only the decode is caught
            // here; cancellation is rethrown so it is not misclassified as
            // `decode_error`. Success is logged AFTER the decode so a drifted 2xx
            // isn't also logged as "success".
            val decoded: RunNowResponse = try {
                json.decodeFromString<RunNowResponse>(text)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
            SeldaroLogger.d(tag, "$operation: success")
            return Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // A ResponseException from the client is mapped by apiErrorForResponseException.
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            // Must stay before the IOException catch so that timeouts are reported as
            // ApiError.Timeout.
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Any other Throwable, apart from cancellation, which is caught first, becomes
            // network_error.
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    // ========================================================================
    // shared entry point
    // ========================================================================
}
