/*
 * Sends compute-template requests (list, retrieve, create, submit, marketplace submit, review,
 * list and install) as JSON POST bodies to endpoints under "/api/compute" through the shared
 * seldaroClient, each carrying a freshly generated Idempotency-Key header. There are two families
 * of methods. The IComputeTemplateNetwork overrides hand a decoded response, or null for any
 * non-success status, blank body or exception, to an onResult callback. The *Async methods return
 * a Result instead: they read the body through readCappedResponseBody and turn empty bodies,
 * decode errors, HTTP errors, timeouts and I/O failures into distinct ApiError values. Both
 * families decode with the decoder inherited from BaseNetwork and rethrow CancellationException so
 * coroutine cancellation is never swallowed.
 */
package com.seldaro.compute.feature.template.network

import com.seldaro.compute.feature.template.model.ListComputeTemplatesRequest
import com.seldaro.compute.feature.template.model.ListComputeTemplatesResponse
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.builtins.nullable
import org.koin.mp.KoinPlatform
import com.seldaro.compute.feature.template.model.CreateComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateRequest
import com.seldaro.compute.feature.template.model.RetrieveComputeTemplateResponse
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import com.seldaro.compute.feature.template.model.SubmitFromTemplateRequest
import com.seldaro.compute.feature.template.model.SubmitFromTemplateResponse
import com.seldaro.compute.feature.template.model.SubmitTemplateForReviewRequest
import io.ktor.client.request.preparePost
import com.seldaro.compute.feature.template.model.ReviewComputeTemplateRequest
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.compute.feature.template.model.InstallComputeTemplateRequest
import com.seldaro.compute.feature.template.model.ListMarketplaceComputeTemplatesRequest
import io.ktor.client.statement.HttpResponse
import com.seldaro.core.error.ApiError
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import java.io.IOException
import kotlinx.serialization.decodeFromString

/**
 * Holds no mutable state of its own. Every method reads the endpoint from SeldaroConfig.shared()
 * at call time, uses the seldaroClient HTTP client and decodes with the inherited decoder, so
 * concurrent calls do not interfere through this instance.
 */
class ComputeTemplateNetwork : BaseNetwork(), IComputeTemplateNetwork {

    companion object {
        /**
         * TAG and LOG_TAG hold the same text. TAG is used by the callback helpers, and LOG_TAG
         * only by installTemplateAsync.
         */
        private const val TAG = "ComputeTemplateNetwork"
        private const val LOG_TAG = "ComputeTemplateNetwork"

        /**
         * Resolves the instance from the global Koin container, so a ComputeTemplateNetwork
         * definition must be registered before this is called. If it is not, Koin's get() throws
         * instead of returning null.
         */
        fun shared(): ComputeTemplateNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Posts [request] as JSON to [path] of the compute API and passes the decoded
     * response to [onResult], or null on an HTTP error, an empty body or any failure.
     */
    private suspend inline fun <reified REQ, reified RESP : Any> call(
        path: String,
        request: REQ,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var body: RESP? = null
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val text = response.bodyAsText()
            body = if (response.status.isSuccess()) {
                if (text.isBlank()) null else decoder.decodeFromString<RESP?>(text)
            } else {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                null
            }
        } catch (c: CancellationException) {
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(body)
    }

    /**
     * Callback variant of the template list call. onResult receives null on a non-2xx status, on a
     * blank body, or when sending or decoding throws; it receives the decoded response otherwise.
     */
    override suspend fun listTemplates(
        request: ListComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit
    ) {
        // Built on every call, so a change to the configured REST base in SeldaroConfig takes
        // effect for the next request.
        val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/list")
        var decoded: ListComputeTemplatesResponse? = null
        try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            // The body is read before the status is checked, so an error response's body is
            // consumed but only its status code is logged.
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A 2xx with an empty or whitespace-only body, for example a 204, is reported as null
            // without attempting to decode, since decoding blank text would throw.
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Uses the nullable serializer, so a body consisting of the JSON literal null decodes
            // to null rather than failing.
            decoded = decoder.decodeFromString(ListComputeTemplatesResponse.serializer().nullable, body)
        } catch (c: CancellationException) {
            // Caught ahead of the Throwable branch so that coroutine cancellation propagates to
            // the caller instead of being logged and reported as a null result.
            throw c
        } catch (t: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "listTemplates failed: ${t.message}", t)
            onResult(null)
            return
        }
        // On the success path the callback runs after the try block, so an exception thrown from
        // onResult here reaches the caller rather than being logged as a failed request.
        onResult(decoded)
    }

    /**
     * Same flow as listTemplates, but posts to "/templates/retrieve" and decodes a
     * RetrieveComputeTemplateResponse.
     */
    override suspend fun retrieveTemplate(request: RetrieveComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val name = "retrieveTemplate"
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/retrieve")
        var decoded: RetrieveComputeTemplateResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            // The URL is set inside the request builder rather than passed to post, which sends
            // the same POST to baseUrl.
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // A blank 2xx body yields null, the same as an HTTP error, so callers cannot tell the
            // two apart from the callback alone.
            if (body.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "$name failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }
    /**
     * Posts to "/templates/create" and decodes the reply as a RetrieveComputeTemplateResponse, the
     * same response type retrieveTemplate uses, so the created template arrives in that shape.
     */
    override suspend fun createTemplate(request: CreateComputeTemplateRequest, onResult: (RetrieveComputeTemplateResponse?) -> Unit) {
        val name = "createTemplate"
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/create")
        var decoded: RetrieveComputeTemplateResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(baseUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) { onResult(null); return }
            decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, body)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            SeldaroLogger.e("ComputeTemplateNetwork", "$name failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Ktor REST bindings for the compute-templates endpoints under `/api/compute`:
     *   • `POST /templates/submit`              → submitFromTemplate
     *   • `POST /templates/marketplace/submit`  → submitForReview
     *
     * Each call attaches a fresh `Idempotency-Key` header.
     */

    override suspend fun submitFromTemplate(
        request: SubmitFromTemplateRequest,
        onResult: (SubmitFromTemplateResponse?) -> Unit
    ) {
        // Posts to "/templates/submit". Like the other callback methods, it reports null for a
        // non-2xx status, a blank body or any exception.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/submit")

        var decoded: SubmitFromTemplateResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            // preparePost only builds an HttpStatement. No request is sent until execute() is
            // called on the following line.
            val statement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The response is read to text right after execute(), before the statement goes out of
            // scope.
            val response = statement.execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ComputeTemplateNetwork",
                    "shared: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            if (raw.isBlank()) {
                onResult(null); return
            }
            // The reified decodeFromString with a nullable type argument accepts a JSON null body,
            // mirroring the nullable serializer used in listTemplates.
            decoded = decoder.decodeFromString<SubmitFromTemplateResponse?>(raw)
        } catch (t: Throwable) {
            // A single catch clause with an explicit type test is used here instead of a dedicated
            // catch branch; cancellation is still rethrown before anything is logged.
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "submitFromTemplate failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    override suspend fun submitForReview(
        request: SubmitTemplateForReviewRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit
    ) {
        // Marketplace submission: posts to "/templates/marketplace/submit" and decodes the
        // template returned by the server.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")

        var decoded: RetrieveComputeTemplateResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val client = seldaroClient
            val statement = client.preparePost {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = statement.execute()
            val raw = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(
                    "ComputeTemplateNetwork",
                    "shared: HTTP ${response.status.value}"
                )
                onResult(null)
                return
            }
            if (raw.isBlank()) {
                onResult(null); return
            }
            // A successful reply decodes into a RetrieveComputeTemplateResponse, the same type
            // used for retrieve, create and install.
            decoded = decoder.decodeFromString<RetrieveComputeTemplateResponse?>(raw)
        } catch (t: Throwable) {
            if (t is CancellationException) throw t
            SeldaroLogger.e("ComputeTemplateNetwork", "submitForReview failed: ${t.message}", t)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Ktor-backed implementation of the compute-templates REST surface.
     *
     * Requests are sent as JSON with a fresh `Idempotency-Key` header. A non-success
     * status, a blank body or any failure is reported as `onResult(null)`; failures
     * are logged.
     */

    // ── Templates ─────────────────────────────────────────────────────────────

    override suspend fun reviewTemplate(
        request: ReviewComputeTemplateRequest,
        onResult: ((res: RetrieveComputeTemplateResponse?) -> Unit)
    ) {
        // Unlike the other callback methods, error handling here is delegated to apiCall. The
        // block only decides between null and a decoded value.
        val endpoint = SeldaroConfig.shared()
            .getRestApiEndPointFor("/api/compute", "/templates/marketplace/review")
        // The lambda's value becomes the argument to onResult. Any exception it throws, including
        // a decode error, is logged by apiCall under "reviewTemplate" and turned into
        // onResult(null).
        apiCall("reviewTemplate", onResult) {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val text = response.bodyAsText()
            // Branches are checked in order: status first, then blankness. For example, a 500
            // response with a JSON body yields null without the body being decoded.
            when {
                !response.status.isSuccess() -> {
                    SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                    null
                }
                // A 2xx with an empty body yields null without invoking the decoder.
                text.isBlank() -> null
                else -> decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer().nullable, text)
            }
        }
    }

    // ── Shared API call wrapper ───────────────────────────────────────────────

    /**
     * Runs a suspending service call with uniform error handling.
     *
     * On any exception (network IO, deserialization, …) the error is logged via
     * [SeldaroLogger] and [onResult] receives `null`; [CancellationException] is
     * rethrown so structured-concurrency cancellation still works correctly.
     */
    private suspend inline fun <T> apiCall(
        tag: String,
        onResult: (T?) -> Unit,
        block: () -> T?,
    ) {
        // Because apiCall is inline, block is inlined into the suspending caller, which lets it
        // call suspending functions such as seldaroClient.post even though its type is not marked
        // suspend.
        val result = try {
            block()
        } catch (e: Throwable) {
            // On the JVM, kotlinx.coroutines.CancellationException is an alias of
            // java.util.concurrent.CancellationException, so this check matches the same
            // exceptions as the catch clauses elsewhere in the class.
            if (e is kotlinx.coroutines.CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$tag failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Called outside the try, so an exception from onResult with a real result propagates
        // instead of triggering a second, null callback.
        onResult(result)
    }

    /**
     * REST implementation for the compute template marketplace. Requests go
     * through the BFF (`/api/compute/...`).
     */

    override suspend fun listMarketplaceTemplates(
        request: ListMarketplaceComputeTemplatesRequest,
        onResult: (ListComputeTemplatesResponse?) -> Unit,
    ) {
        val methodId = "listMarketplaceTemplates"
        // Marketplace listing reuses ListComputeTemplatesResponse as its result type, the same
        // type as the private template list.
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/list")
        var decoded: ListComputeTemplatesResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            // Decodes with a nullable type argument, so a JSON null body produces a null result
            // rather than an exception.
            decoded = decoder.decodeFromString<ListComputeTemplatesResponse?>(body)
        } catch (e: Throwable) {
            // Cancellation is rethrown before logging, so a cancelled list request never reaches
            // onResult.
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$methodId failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    override suspend fun installTemplate(
        request: InstallComputeTemplateRequest,
        onResult: (RetrieveComputeTemplateResponse?) -> Unit,
    ) {
        val methodId = "installTemplate"
        // Installing a marketplace template posts to "/templates/marketplace/install" and returns
        // the resulting template as a RetrieveComputeTemplateResponse.
        val endpointUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/install")
        var decoded: RetrieveComputeTemplateResponse? = null
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpointUrl)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComputeTemplateNetwork", "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            if (body.isBlank()) {
                onResult(null)
                return
            }
            decoded = decoder.decodeFromString<RetrieveComputeTemplateResponse?>(body)
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComputeTemplateNetwork", "$methodId failed: ${e.message}", e)
            onResult(null)
            return
        }
        onResult(decoded)
    }

    /**
     * Result-returning variant of listTemplates. Success carries a non-null decoded response.
     * Every other outcome is a failure whose cause is an ApiError, or whatever error
     * readCappedResponseBody reports.
     */
    suspend fun listTemplatesAsync(request: ListComputeTemplatesRequest): Result<ListComputeTemplatesResponse> {
        val tag = "ComputeTemplateNetwork"
        val operation = "listTemplates"
        // The key is generated once before the request is built and is used for the single POST
        // this method sends.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/list"
            )
            val response = client.post(urlString) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Reads the body through readCappedResponseBody. If that read fails, getOrElse returns
            // its failure from the whole function immediately, skipping the status and decode
            // handling below.
            val bodyText = response
                .readCappedResponseBody(tag, operation)
                .getOrElse { cause -> return Result.failure(cause) }

            // Outcome table: a 2xx with text decodes to success, a blank 2xx becomes Server
            // "empty_response", an undecodable 2xx becomes Server "decode_error", and any other
            // status goes to apiErrorForErrorBody. For example, a 404 with a JSON error body is
            // passed to apiErrorForErrorBody(404, body).
            if (response.status.isSuccess()) {
                if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    // Carries the actual status code, so a 204 with no body produces
                    // Server("empty_response", …, 204).
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Decodes with the non-nullable type, so a JSON null body throws here and
                        // is reported as a decode_error rather than as success.
                        val decoded = this.decoder.decodeFromString<ListComputeTemplatesResponse>(bodyText)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Cancellation must propagate rather than be reported as a decode failure.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            } else {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                // The raw error body and status are handed to apiErrorForErrorBody, which chooses
                // the ApiError for the failure.
                Result.failure(apiErrorForErrorBody(status, bodyText))
            }
        } catch (e: CancellationException) {
            // Must come before the later branches, because the final Throwable branch would
            // otherwise turn cancellation into a network_error failure.
            throw e
        } catch (e: ResponseException) {
            // Handles a ResponseException if the client throws one for an error status. No log
            // line is written at this call site; the error is delegated to
            // apiErrorForResponseException with the tag and operation name.
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Timeouts are matched before the IOException branch, so they are always reported as
            // ApiError.Timeout rather than as a generic network error.
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            // When the exception has no message, a fixed fallback text is used, so the ApiError
            // message is never null.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            // Catch-all for anything not matched above, such as a failure building the request. It
            // is reported as a network_error, the same code the I/O branch uses.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


    /**
     * Retrieves a compute template.
     *
     * Injects a fresh Idempotency-Key per call. Returns
     * [Result.success] on a decodable 2xx response, [Result.failure] otherwise.
     */
    suspend fun retrieveTemplateAsync(
        request: RetrieveComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        // Same outcome mapping as listTemplatesAsync, written with early returns instead of nested
        // if/else.
        val tag = "ComputeTemplateNetwork"
        val op = "retrieveTemplate"
        return try {
            val idempotencyKey = IdempotencyKey.fresh()
            val decoder = this.decoder
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute", "/templates/retrieve",
            )
            val response = client.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // Unlike listTemplatesAsync, this calls readCappedResponseBody with the response as an
            // argument, then checks the Result in two steps.
            val bodyResult = readCappedResponseBody(response, tag, op)
            bodyResult
                .onFailure { return Result.failure(it) }
            // Safe to unwrap here, because the onFailure block above has already returned on
            // failure.
            val bodyString = bodyResult.getOrThrow()

            // The status check precedes the blank check, so an error status with an empty body
            // still goes to apiErrorForErrorBody rather than producing empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyString))
            }

            if (bodyString.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }

            try {
                // This local val shadows the HttpResponse named response inside the try block
                // only. statusCode was captured earlier, so the HTTP response is not needed
                // afterwards.
                val response =
                    decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), bodyString)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(response)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                // A 2xx with a malformed body is reported as a server error.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
        } catch (cancelled: CancellationException) {
            // Preserve structured concurrency — cancellation must propagate.
            throw cancelled
        } catch (e: ResponseException) {
            // Reaches here only for exceptions thrown outside the inner decode try, for example
            // while sending the request or reading the body.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (timeout: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${timeout.message}", timeout)
            Result.failure(
                ApiError.Timeout(
                    message = timeout.message ?: "Request timed out",
                    cause = timeout,
                )
            )
        } catch (io: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${io.message}", io)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = io.message ?: "Network I/O error",
                    cause = io,
                )
            )
        } catch (other: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${other.message}", other)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = other.message ?: "Network request failed",
                    cause = other,
                )
            )
        }
    }


    // Template creation call: sends the request, reads the response body,
    // and maps each outcome to a Result.
    public suspend fun createTemplateAsync(
        request: CreateComputeTemplateRequest,
    ): Result<RetrieveComputeTemplateResponse> {
        // The key and decoder are captured before the try, so an exception in
        // IdempotencyKey.fresh() propagates to the caller instead of becoming a Result.failure.
        val idempotencyKey = IdempotencyKey.fresh()
        val ds = decoder
        val componentName = "ComputeTemplateNetwork"
        val method = "createTemplate"
        return try {
            val client = seldaroClient
            val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compute",
                "/templates/create",
            )
            val httpResponse: HttpResponse = client.post {
                // The local val named method holds the operation name and shadows the builder's
                // method property, so this. is needed to set the HTTP verb.
                this.method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // Extracting the body and short-circuiting on its failure happen in one expression.
            // The non-local return exits createTemplateAsync with that failure.
            val responseText = readCappedResponseBody(httpResponse, componentName, method).getOrElse { return Result.failure(it) }
            // The success branch returns early for a blank body. Otherwise the try/catch below is
            // the branch's value and becomes the function's result.
            if (httpResponse.status.isSuccess()) {
                if (responseText.isBlank()) {
                    val err = ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                    SeldaroLogger.e(componentName, "$method: blank response body")
                    return Result.failure(err)
                }
                try {
                    // Decodes into the non-nullable serializer, so a JSON null body becomes a
                    // decode_error failure carrying the 2xx status.
                    val decoded = ds.decodeFromString(RetrieveComputeTemplateResponse.serializer(), responseText)
                    SeldaroLogger.d(componentName, "$method: success")
                    Result.success(decoded)
                } catch (decode: CancellationException) {
                    throw decode
                } catch (decode: Exception) {
                    val err = ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${decode.message}",
                        httpCode = statusCode,
                    )
                    SeldaroLogger.e(componentName, "$method: 2xx body failed to decode: ${decode.message}", decode)
                    Result.failure(err)
                }
            } else {
                SeldaroLogger.e(componentName, "$method: HTTP error ($statusCode)")
                Result.failure(
                    apiErrorForErrorBody(statusCode, responseText),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, componentName, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(componentName, "$method timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(componentName, "$method I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(componentName, "$method failed: ${e.message}", e)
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
     * Result-returning variant of submitFromTemplate. It follows the same mapping: error status,
     * then blank body, then decode, then exception kinds.
     */
    suspend fun submitFromTemplateAsync(
        request: SubmitFromTemplateRequest,
    ): Result<SubmitFromTemplateResponse> {
        val tag = "ComputeTemplateNetwork"
        val op = "submitFromTemplate"
        // Fresh Idempotency-Key once per logical submit.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        return try {
            // The endpoint string is wrapped in a string template, which leaves its value
            // unchanged.
            val response = seldaroClient.post(
                "${SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/compute",
                    "/templates/submit",
                )}",
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value

            // A failed body read returns immediately, so the when below only ever sees a
            // successfully read body.
            val rawBody = readCappedResponseBody(response, tag, op)
                .getOrElse { err -> return Result.failure(err) }

            when {
                // A when block picks the first matching case. A 2xx status with a blank body is
                // therefore the only path to empty_response, and decoding runs only for a 2xx with
                // text.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            httpCode = status,
                        ),
                    )
                }
                else -> {
                    // A 2xx body that fails to decode is reported as a
                    // Server error tagged 'decode_error'.
                    try {
                        val parsed = json.decodeFromString(
                            SubmitFromTemplateResponse.serializer(),
                            rawBody,
                        )
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(parsed)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${e.message}",
                                httpCode = status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
    }

    // MARK: - Marketplace Submission
    // Submit a template for review.
    suspend fun submitForReviewAsync(
        request: SubmitTemplateForReviewRequest
    ): Result<RetrieveComputeTemplateResponse> {
        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        // The tag and operation name are passed both to the logger and to the apiError helpers so
        // that every failure is labelled "submitForReview".
        val tag = "ComputeTemplateNetwork"
        val operation = "submitForReview"
        val json = decoder
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compute", "/templates/marketplace/submit")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Same short-circuit as the other Async methods: a failed read returns its failure
            // unchanged.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            // Checked before blankness. For example, a 409 with an empty body goes to
            // apiErrorForErrorBody(409, "") rather than producing an empty_response.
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
                // Decodes into the non-nullable type. Any exception other than cancellation
                // becomes a decode_error carrying the 2xx status.
                val decoded = json.decodeFromString<RetrieveComputeTemplateResponse>(body)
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

    // Compute template network: the companion lookup and the review-template
    // request, which builds the call, reads the reply and maps failures to results.

    suspend fun reviewTemplateAsync(
        request: ReviewComputeTemplateRequest
    ): Result<RetrieveComputeTemplateResponse> {
        // Same outcomes as the other Async methods, but exceptions are captured with runCatching
        // and sorted in fold instead of in catch clauses.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComputeTemplateNetwork"
        val operation = "reviewTemplate"
        val json = decoder
        // The block itself evaluates to a Result, so runCatching yields a Result of a Result.
        // onSuccess unwraps the inner Result unchanged, and onFailure maps thrown exceptions.
        return runCatching {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/review"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // return@runCatching leaves only the runCatching block. The inner failure is then
            // passed through by fold's onSuccess.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { cause ->
                return@runCatching Result.failure(cause)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($statusCode)")
                return@runCatching Result.failure(apiErrorForErrorBody(statusCode, body))
            }

            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return@runCatching Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }

            // Cancellation rethrown here is caught again by runCatching and rethrown once more by
            // the is CancellationException case in fold.
            try {
                val parsedResponse = json.decodeFromString(RetrieveComputeTemplateResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(parsedResponse)
            } catch (ece: CancellationException) {
                throw ece
            } catch (pe: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${pe.message}", pe)
                Result.failure(ApiError.Server(
                    code = "decode_error",
                    message = "Response could not be decoded: ${pe.message}",
                    httpCode = statusCode,
                ))
            }
        }.fold(
            onSuccess = { it },
            onFailure = { error ->
                when (error) {
                    is CancellationException -> throw error
                    is ResponseException -> Result.failure(apiErrorForResponseException(error, tag, operation))
                    is HttpRequestTimeoutException -> {
                        // runCatching catches every Throwable, including cancellation. That is why
                        // fold's when rethrows CancellationException first, before these mapping
                        // branches.
                        SeldaroLogger.e(tag, "$operation timed out: ${error.message}", error)
                        Result.failure(ApiError.Timeout(cause = error, message = error.message ?: "Request timed out"))
                    }
                    is IOException -> {
                        // Reached for I/O exceptions raised while sending the request or reading
                        // the body, which are reported as network_error failures.
                        SeldaroLogger.e(tag, "$operation I/O error: ${error.message}", error)
                        Result.failure(ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network I/O error",
                            cause = error,
                        ))
                    }
                    else -> {
                        // Any remaining exception type is reported as a network_error failure,
                        // matching the catch-all branches of the other Async methods.
                        SeldaroLogger.e(tag, "$operation failed: ${error.message}", error)
                        Result.failure(ApiError.Network(
                            code = "network_error",
                            message = error.message ?: "Network request failed",
                            cause = error,
                        ))
                    }
                }
            })
    }


    /**
     * Marketplace list as a Result. Every branch, including each catch, returns explicitly,
     * because the try block is used as a statement rather than an expression.
     */
    suspend fun listMarketplaceTemplatesAsync(request: ListMarketplaceComputeTemplatesRequest): Result<ListComputeTemplatesResponse> {
        val tag = "ComputeTemplateNetwork"
        val op = "listMarketplaceTemplates"
        val idempotencyKey = IdempotencyKey.fresh()

        try {
            val httpClient = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/templates/marketplace/list"
            )
            val response = httpClient.post {
                method = HttpMethod.Post
                // The argument is the local String named url. The call itself resolves to the
                // request builder's url function, since a String value cannot be invoked.
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val statusCode = response.status.value
            // A body-read failure is returned as is; the status is not examined in that case.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // Branches run in order: error status, then blank body, then decode. For example, a
            // 200 with body "{}" is decoded, and a 200 with "" becomes empty_response with
            // httpCode 200.
            return if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                Result.failure(apiErrorForErrorBody(statusCode, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode
                    )
                )
            } else {
                try {
                    val decoded = decoder.decodeFromString<ListComputeTemplatesResponse>(body)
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
                            httpCode = statusCode
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Non-2xx responses that surface as exceptions
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e)
            )
        }
    }

    // -----------------------------------------------------------
    // Network impl — Ktor + kotlinx-serialization
    // -----------------------------------------------------------

    /**
     * REST client for compute templates.
     */

    // ============================================
    // Templates
    // ============================================


    suspend fun installTemplateAsync(request: InstallComputeTemplateRequest): Result<RetrieveComputeTemplateResponse> {
        // Starts at 0 and is set from the response once one arrives. Every read of it happens
        // after that assignment.
        var status = 0
        val operation = "installTemplate"
        val idempotencyKey = IdempotencyKey.fresh()
        // Copies the inherited decoder into a local of the same name, which shadows the property
        // for the rest of the method.
        val decoder = decoder
        try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/compute",
                    "/templates/marketplace/install"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            status = response.status.value
            // Logs under LOG_TAG, which holds the same text as the tag strings used by the other
            // Async methods.
            val bodyText = readCappedResponseBody(response, LOG_TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            }
            try {
                val decoded = decoder.decodeFromString(RetrieveComputeTemplateResponse.serializer(), bodyText)
                SeldaroLogger.d(LOG_TAG, "$operation: success")
                return Result.success(decoded)
            } catch (decodeErr: Exception) {
                // The decode catch is typed Exception, so cancellation is filtered out by this
                // check. The rethrown exception is caught again by the outer catch, which rethrows
                // it once more.
                if (decodeErr is CancellationException) throw decodeErr
                SeldaroLogger.e(LOG_TAG, "$operation: 2xx body failed to decode: ${decodeErr.message}", decodeErr)
                return Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${decodeErr.message}", httpCode = status))
            }
        } catch (clientErr: Throwable) {
            // One Throwable catch handles every client-side failure. Cancellation is rethrown
            // first, and the when below then applies the same ResponseException, timeout, I/O and
            // fallback mapping as the other Async methods.
            if (clientErr is CancellationException) throw clientErr
            // The when is checked top to bottom. Timeouts are tested before the IOException
            // branch, so they are reported as ApiError.Timeout.
            return when (clientErr) {
                is ResponseException -> {
                    Result.failure(apiErrorForResponseException(clientErr, LOG_TAG, operation))
                }
                is HttpRequestTimeoutException -> {
                    SeldaroLogger.e(LOG_TAG, "$operation timed out: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Timeout(
                            message = clientErr.message ?: "Request timed out",
                            cause = clientErr
                            )
                    )
                }
                is java.io.IOException -> {
                    SeldaroLogger.e(LOG_TAG, "$operation I/O error: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = clientErr.message ?: "Network I/O error",
                            cause = clientErr
                        )
                    )
                }
                else -> {
                    SeldaroLogger.e(LOG_TAG, "$operation failed: ${clientErr.message}", clientErr)
                    Result.failure(
                        ApiError.Network(
                            code = "network_error",
                            message = clientErr.message ?: "Network request failed",
                            cause = clientErr
                        )
                    )
                }
            }
        }
    }

}
