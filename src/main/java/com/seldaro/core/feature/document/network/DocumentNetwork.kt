/*
 * Wraps the document REST API in suspend functions that each return a Result, covering document
 * configs, templates, generated documents and stored documents. Most methods build the request by
 * hand: they create one Idempotency-Key, post the request as JSON to an endpoint that
 * SeldaroConfig builds from the "/api/document" base and a sub-path, and read the body through
 * readCappedResponseBody. They then turn a non-2xx status, a blank body or an undecodable body
 * into an ApiError, and otherwise decode with the decoder property. The remaining methods hand a
 * request-building block to safeApiCall instead. Every async method passes its result through
 * failOnErrorEnvelope with lambdas that read status and message, and the deprecated callback
 * methods call the async ones and hand getOrNull to the callback.
 */
package com.seldaro.core.feature.document.network

import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.HttpClient
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.error.ErrorResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.safeApiCall
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.client.request.get

/**
 * The client defaults to the shared seldaroClient; tests or callers can pass a different
 * HttpClient.
 */
class DocumentNetwork(private val client: HttpClient = seldaroClient) : BaseNetwork() {

    /**
     * TAG, SOURCE and LOG_TAG hold the same log text, and CONFIG_PATH, Endpoint.BASE and
     * BASE_CONTEXT hold the same base path. Many methods also write these values as string
     * literals, so renaming the tag or moving the base path means changing every constant and
     * every literal, not just one of them.
     */
    companion object {
        private const val TAG = "DocumentNetwork"
        /**
         * CONFIG_PATH is read only by createConfigAsync; the other config methods pass the same
         * "/api/document" text as a literal.
         */
        private const val CONFIG_PATH = "/api/document"

        /**
         * SOURCE is read only by retrieveTemplateAsync, and LOG_TAG only by deleteTemplateAsync.
         * Both carry the same text as TAG, so filtering logs on that one tag catches all three.
         */
        private const val SOURCE = "DocumentNetwork"

        private const val LOG_TAG = "DocumentNetwork"

        /**
         * Only deleteTemplateAsync builds its URL from Endpoint, passing BASE and TEMPLATE_DELETE
         * as the two arguments of getRestApiEndPointFor.
         */
        private object Endpoint {
            const val BASE = "/api/document"
            const val TEMPLATE_DELETE = "/template/delete"
        }

        /**
         * Operation.DELETE is the single label deleteTemplateAsync uses for its logs, for
         * readCappedResponseBody, for apiErrorForResponseException and for failOnErrorEnvelope, so
         * all of them report "deleteTemplate".
         */
        private object Operation {
            const val DELETE = "deleteTemplate"
        }

        /**
         * BASE_CONTEXT is used only to build the generateAsync endpoint.
         */
        private const val BASE_CONTEXT = "/api/document"
        private val HTTP_API_ERROR_MAPPER: suspend (ErrorResponse) -> String = { it.status }
        private val HTTP_MESSAGE_MAPPER: suspend (ErrorResponse) -> String = { it.message ?: "HTTP error" }
    }

    /**
     * Each callback variant awaits its async counterpart and calls onResult once, with the decoded
     * value on success or null for any failure, so callback users never see the ApiError code or
     * message. A CancellationException rethrown by the async call escapes before onResult runs, so
     * a cancelled call never reaches the callback.
     */
    @Deprecated("Use createConfigAsync", ReplaceWith("createConfigAsync(request)"))
    suspend fun createConfig(
        request: CreateDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        // createConfigAsync makes its own Idempotency-Key, so calling this wrapper again after a
        // null result sends a new key and does not reuse the earlier one.
        val result = createConfigAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use updateConfigAsync", ReplaceWith("updateConfigAsync(request)"))
    suspend fun updateConfig(
        request: UpdateDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        // Same delegation as createConfig; the getOrNull result is null only when
        // updateConfigAsync returned a failure.
        val result = updateConfigAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use retrieveConfigAsync", ReplaceWith("retrieveConfigAsync(request)"))
    suspend fun retrieveConfig(
        request: RetrieveDocumentConfigRequest,
        onResult: (DocumentConfigListResponse?) -> Unit
    ) {
        // A successful call that decodes to a list response with no entries is still non-null
        // here, so null tells the caller only that the request failed.
        val result = retrieveConfigAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use deleteConfigAsync", ReplaceWith("deleteConfigAsync(request)"))
    suspend fun deleteConfig(
        request: DeleteDocumentConfigRequest,
        onResult: (DocumentConfigResponse?) -> Unit
    ) {
        // The delete result arrives as DocumentConfigResponse; as with the other wrappers, any
        // failure kind, from HTTP error to timeout, collapses into the same null.
        val result = deleteConfigAsync(request)
        onResult(result.getOrNull())
    }

    // ============= DOCUMENT TEMPLATE APIs =============

    @Deprecated("Use createTemplateAsync", ReplaceWith("createTemplateAsync(request)"))
    suspend fun createTemplate(
        request: CreateDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        // Template wrappers follow the config ones: one async call, then a single onResult with
        // the value or null.
        val result = createTemplateAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use updateTemplateAsync", ReplaceWith("updateTemplateAsync(request)"))
    suspend fun updateTemplate(
        request: UpdateDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        val result = updateTemplateAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use retrieveTemplateAsync", ReplaceWith("retrieveTemplateAsync(request)"))
    suspend fun retrieveTemplate(
        request: RetrieveDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        // retrieveTemplateAsync decides the outcome; this wrapper adds no checks of its own before
        // calling onResult.
        val result = retrieveTemplateAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use retrieveAllTemplatesAsync", ReplaceWith("retrieveAllTemplatesAsync(request)"))
    suspend fun retrieveAllTemplates(
        request: RetrieveAllDocumentTemplatesRequest,
        onResult: (DocumentTemplateListResponse?) -> Unit
    ) {
        // A null here cannot be told apart from any other failure of retrieveAllTemplatesAsync,
        // because getOrNull drops the exception.
        val result = retrieveAllTemplatesAsync(request)
        onResult(result.getOrNull())
    }

    @Deprecated("Use deleteTemplateAsync", ReplaceWith("deleteTemplateAsync(request)"))
    suspend fun deleteTemplate(
        request: DeleteDocumentTemplateRequest,
        onResult: (DocumentTemplateResponse?) -> Unit
    ) {
        // The delete-template outcome reaches onResult as the decoded DocumentTemplateResponse, or
        // as null for every failure.
        val result = deleteTemplateAsync(request)
        onResult(result.getOrNull())
    }

    // The deprecated callback variants delegate to the async functions and pass null to the
    // callback when the call fails.

    @Deprecated(
        message = "Use generateAsync",
        replaceWith = ReplaceWith("generateAsync(request)"),
    )
    /**
     * Unlike the wrappers above, this one passes generateAsync(request).getOrNull() straight to
     * onResult without a local, with the same null-on-failure behaviour.
     */
    suspend fun generate(
        request: GenerateDocumentRequest,
        onResult: (GeneratedDocumentResponse?) -> Unit,
    ) {
        onResult(generateAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveGeneratedAsync",
        replaceWith = ReplaceWith("retrieveGeneratedAsync(request)"),
    )
    /**
     * Passes retrieveGeneratedAsync(request).getOrNull() to onResult, so any failure there becomes
     * null here.
     */
    suspend fun retrieveGenerated(
        request: RetrieveGeneratedDocumentRequest,
        onResult: (GeneratedDocumentResponse?) -> Unit,
    ) {
        onResult(retrieveGeneratedAsync(request).getOrNull())
    }

    @Deprecated(
        message = "Use retrieveAllGeneratedAsync",
        replaceWith = ReplaceWith("retrieveAllGeneratedAsync(request)"),
    )
    /**
     * Passes the GeneratedDocumentListResponse, or null on any failure, from
     * retrieveAllGeneratedAsync to the callback.
     */
    suspend fun retrieveAllGenerated(
        request: RetrieveAllGeneratedDocumentsRequest,
        onResult: (GeneratedDocumentListResponse?) -> Unit,
    ) {
        onResult(retrieveAllGeneratedAsync(request).getOrNull())
    }


    // ── createConfig ──────────────────────────────────────────────────────

    /**
     * Submit a document config. Maps to `POST {host}/api/document/config/create`.
     * Every call sends a freshly generated Idempotency-Key. Transport, HTTP and
     * decode failures are mapped into a failed [Result] carrying an [ApiError].
     */
    suspend fun createConfigAsync(request: CreateDocumentConfigRequest): Result<DocumentConfigResponse> {
        // The key is generated once per call and before the request is built, so each call,
        // including each one made through the deprecated createConfig, gets a new Idempotency-Key.
        // A repeated call never reuses the earlier key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "createConfig"
        // The try is an expression that yields the Result directly. Every inner branch ends in
        // Result.success or Result.failure and each catch clause below builds a failure, so only a
        // cancellation leaves this block as an exception.
        val result: Result<DocumentConfigResponse> = try {
            // getRestApiEndPointFor combines CONFIG_PATH with "/config/create". The JSON content
            // type, the header and the body are all set inside the builder lambda, before the
            // request is sent.
            val response: HttpResponse = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor(CONFIG_PATH, "/config/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The status is captured before the body is read, so every ApiError built below,
            // including empty_response and decode_error, carries the real HTTP status code.
            val status = response.status.value
            // The body is read for every status, not only for 2xx, so a server error body is
            // available to apiErrorForErrorBody. The read reports problems through its Result
            // rather than by throwing, which is why it is checked with exceptionOrNull.
            val bodyResult = readCappedResponseBody(response, TAG, operation)
            val readFailure = bodyResult.exceptionOrNull()
            // A read failure wins over the status check. For example, a 500 response whose body
            // cannot be read comes back as the read failure, not as an HTTP error built from the
            // body.
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // The order of checks decides the outcome. A 404 with a JSON error body goes to
                // apiErrorForErrorBody(404, body). A 204 with an empty body passes isSuccess and
                // then fails the blank check, so it becomes a failure with code empty_response and
                // status 204, never a success.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    // Decoding has its own try, so a malformed 2xx body becomes ApiError.Server
                    // with decode_error and the real status. Without it, the error would fall
                    // through to the outer Throwable clause and be labelled network_error.
                    try {
                        val decoded = json.decodeFromString<DocumentConfigResponse>(body)
                        SeldaroLogger.d(TAG, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // CancellationException is a subclass of Exception, so without this clause
                        // the next catch would turn a cancellation during decoding into
                        // decode_error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // The order of the catch clauses matters. Cancellation is rethrown first, so the final
            // Throwable clause cannot turn a cancelled coroutine into network_error.
            // HttpRequestTimeoutException is tested before IOException, so a timeout becomes
            // ApiError.Timeout rather than ApiError.Network.
            throw e
        } catch (e: ResponseException) {
            // Ktor throws ResponseException subclasses for non-2xx statuses only when response
            // validation is enabled on the client. In that case the status branch above is never
            // reached, and apiErrorForResponseException builds the error from the exception
            // instead.
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            // If the timeout exception has no message, the fixed text "Request timed out" is used,
            // and the exception is kept as the cause.
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            // Anything not caught above, an Error included, becomes network_error with the
            // throwable as its cause and "Network request failed" as the fallback message.
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
        // The lambdas tell failOnErrorEnvelope how to read status and message from a
        // DocumentConfigResponse, and "createConfig" is the label it receives, matching the label
        // used in the logs.
        return result.failOnErrorEnvelope(TAG, "createConfig", { it.status }, { it.message })
    }



    // Posts the config update with a fresh idempotency key and maps every failure to an ApiError.
    suspend fun updateConfigAsync(request: UpdateDocumentConfigRequest): Result<DocumentConfigResponse> {
        // Same steps as createConfigAsync, posting to "/config/update" with its own new key per
        // call.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val label = "updateConfig"
        val result: Result<DocumentConfigResponse> = try {
            // The endpoint is built before the request and set with url(endpoint) inside the
            // builder, and the base path is the literal "/api/document" rather than CONFIG_PATH.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/update")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, label)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The when arms are tried top to bottom, as in the if/else chain of
                // createConfigAsync. A non-2xx response with an empty body therefore goes to
                // apiErrorForErrorBody with an empty string and never to empty_response.
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(TAG, "$label: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    body.isBlank() -> {
                        SeldaroLogger.e(TAG, "$label: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        // Decoding only happens for a 2xx status with a non-blank body, so a
                        // decode_error always carries a 2xx status code.
                        val decoded = decoder.decodeFromString<DocumentConfigResponse>(body)
                        SeldaroLogger.d(TAG, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The ResponseException case skips logging here; the tag and label are passed to
            // apiErrorForResponseException together with the exception.
            Result.failure(apiErrorForResponseException(e, TAG, label))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$label timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$label I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result
            .failOnErrorEnvelope(TAG, "updateConfig", { it.status }, { it.message })
    }


    // GET /api/document/config/list
    suspend fun listConfigAsync(): Result<DocumentConfigListResponse> {
        // This GET also sends an Idempotency-Key. The key is created before safeApiCall runs its
        // block, so it stays the same for the whole call.
        val idempotencyKey = IdempotencyKey.fresh()
        // safeApiCall receives the tag, the label "listConfig" and the decoder, and its block only
        // has to return the HttpResponse. The type argument names DocumentConfigListResponse as
        // the type to decode.
        return safeApiCall<DocumentConfigListResponse>(
            tag = "DocumentNetwork",
            method = "listConfig",
            json = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/list")) {
                header("Idempotency-Key", idempotencyKey)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "listConfig", { it.status }) { it.message }
    }

    // POST /api/document/config/retrieve
    suspend fun retrieveConfigAsync(request: RetrieveDocumentConfigRequest): Result<DocumentConfigListResponse> {
        // A new key is created for each retrieve call, even though this POST only reads configs.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val method = "retrieveConfig"
        val logTag = "DocumentNetwork"
        // The request is built by hand here instead of through safeApiCall, so every outcome
        // below must map to an ApiError on its own: a non-2xx status uses the error body, a blank
        // 2xx body gives "empty_response", and an undecodable 2xx body gives "decode_error".
        val result: Result<DocumentConfigListResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/retrieve")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // fold splits the body read into two paths. onSuccess applies the same status, blank
            // and decode checks as createConfigAsync, while onFailure returns the read error
            // unchanged as the result.
            readCappedResponseBody(response, logTag, method).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "$method: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(logTag, "$method: blank response body")
                        Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    } else {
                        try {
                            val decoded = json.decodeFromString<DocumentConfigListResponse>(body)
                            SeldaroLogger.d(logTag, "$method: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            // This rethrow leaves the fold lambda, reaches the outer
                            // CancellationException clause and is rethrown again, so cancellation
                            // still escapes the method.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(logTag, "$method: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope("DocumentNetwork", "retrieveConfig", { it.status }) { it.message }
    }

    // GET /api/document/fetch-by-type
    suspend fun fetchByTypeAsync(request: FetchDocumentByTypeRequest): Result<DocumentDataListResponse> {
        // The key is created once, and the block then adds both query parameters to a GET that
        // carries no body.
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<DocumentDataListResponse>(
            tag = "DocumentNetwork",
            method = "fetchByType",
            json = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-type")) {
                header("Idempotency-Key", idempotencyKey)
                // Each url block appends to the same URL builder, so both parameters are sent.
                // With documentType "invoice" and applicationId "42", the query becomes
                // documentType=invoice&applicationId=42, with Ktor encoding the values.
                url { parameters.append("documentType", request.documentType) }
                url { parameters.append("applicationId", request.applicationId) }
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchByType", { it.status }) { it.message }
    }

    // POST /api/document/fetch-by-id-bulk
    suspend fun fetchByIdBulkAsync(request: FetchDocumentByIdBulkRequest): Result<DocumentListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        // safeApiCall decodes a DocumentListResponse for this call, and the label "fetchByIdBulk"
        // is used for both safeApiCall and failOnErrorEnvelope.
        return safeApiCall<DocumentListResponse>(
            tag = "DocumentNetwork",
            method = "fetchByIdBulk",
            json = decoder,
        ) {
            // Unlike the GET-based fetch calls, this one posts the whole request as a JSON body
            // rather than using query parameters.
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-id-bulk")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchByIdBulk", { it.status }) { it.message }
    }

    // GET /api/document/fetch-by-id
    suspend fun fetchByIdAsync(request: FetchDocumentByIdRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<DocumentResponse>(
            tag = "DocumentNetwork",
            method = "fetchById",
            json = decoder,
        ) {
            client.get(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/fetch-by-id")) {
                header("Idempotency-Key", idempotencyKey)
                // Only request.applicationId is put into the query string; no other field of the
                // request is read here.
                url { parameters.append("applicationId", request.applicationId) }
            }
        }.failOnErrorEnvelope("DocumentNetwork", "fetchById", { it.status }) { it.message }
    }

    // POST /api/document/store-document
    suspend fun storeAsync(request: StoreDocumentRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<DocumentResponse>(
            tag = "DocumentNetwork",
            method = "store",
            json = decoder,
        ) {
            // Posts the request as JSON to "/store-document". The type argument makes safeApiCall
            // produce a DocumentResponse, and "store" is the label for both safeApiCall and the
            // envelope check.
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/store-document")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "store", { it.status }) { it.message }
    }

    // POST /api/document/update-document
    suspend fun updateDocumentAsync(request: UpdateDocumentRequest): Result<DocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        return safeApiCall<DocumentResponse>(
            tag = "DocumentNetwork",
            method = "updateDocument",
            json = decoder,
        ) {
            // Same as storeAsync except for the "/update-document" path and the "updateDocument"
            // label.
            client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/update-document")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
        }.failOnErrorEnvelope("DocumentNetwork", "updateDocument", { it.status }) { it.message }
    }

    /**
     * Network calls for the document feature.
     *
     * Mutating requests carry a fresh [IdempotencyKey] in the `Idempotency-Key` header.
     */

    suspend fun deleteConfigAsync(
        request: DeleteDocumentConfigRequest
    ): Result<DocumentConfigResponse> {
        // Follows the hand-built pattern of updateConfigAsync, with the body check in the fold
        // form of retrieveConfigAsync.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "deleteConfig"
        val logTag = "DocumentNetwork"
        val result: Result<DocumentConfigResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/config/delete")
            // The method and URL are set inside the builder, and the endpoint is computed inside
            // the try, so a failure while building it is caught by the clauses below.
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // onFailure hands the read error back as the result without logging it here, while
            // each onSuccess failure branch logs its cause before returning.
            readCappedResponseBody(response, logTag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(logTag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    } else {
                        try {
                            // The decoded value is a DocumentConfigResponse, the same type that
                            // createConfigAsync and updateConfigAsync return.
                            val decoded = json.decodeFromString<DocumentConfigResponse>(body)
                            SeldaroLogger.d(logTag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A 2xx body can still carry an error envelope; status and message are read from the response.
        return result.failOnErrorEnvelope("DocumentNetwork", "deleteConfig", { it.status }, { it.message })
    }


    /**
     * Posts to "/template/create" and follows the createConfigAsync steps, decoding a
     * DocumentTemplateResponse. The local tag equals TAG, so logs from here and from the config
     * methods share one tag.
     */
    suspend fun createTemplateAsync(request: CreateDocumentTemplateRequest): Result<DocumentTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "createTemplate"
        val tag = "DocumentNetwork"
        val result: Result<DocumentTemplateResponse> = try {
            val response = client.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/template/create"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            // Checked before the status, for the same reason as in createConfigAsync: an
            // unreadable body is returned as its read error, whatever the HTTP code.
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // Reached only for a 2xx status with a non-blank body. Whether a minimal
                        // body such as "{}" decodes depends on which fields
                        // DocumentTemplateResponse requires.
                        val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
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
                }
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
        // A 2xx body may still carry an error envelope; check its status and message.
        return result.failOnErrorEnvelope("DocumentNetwork",
            "createTemplate",
            { it.status },
            { it.message },
        )
    }


    // Posts a template update, reads the capped body, decodes it and maps every failure kind to an ApiError result.
    suspend fun updateTemplateAsync(request: UpdateDocumentTemplateRequest): Result<DocumentTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "DocumentNetwork"
        val operation = "updateTemplate"

        val result: Result<DocumentTemplateResponse> = try {
            // The URL is built inside the try, so a failure while building it becomes
            // network_error through the Throwable clause rather than escaping the method.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/template/update")

            // Here the endpoint is passed straight to post(endpoint), and the builder only sets
            // the content type, the header and the body.
            val response = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()

            // Order of checks: read failure, then status, then blank body, then decode. A 200
            // response with body "  " stops at the blank check with empty_response and status 200.
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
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
                }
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

        return result.failOnErrorEnvelope("DocumentNetwork", "updateTemplate", { it.status }, { it.message })
    }



    /** POST /api/document/template/retrieve */
    suspend fun retrieveTemplateAsync(
        request: RetrieveDocumentTemplateRequest,
    ): Result<DocumentTemplateResponse> {
        // One Idempotency-Key per call, generated before the request is built.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val operation = "retrieveTemplate"
        val result: Result<DocumentTemplateResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/template/retrieve"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The branches are ordered the other way round from the other methods, with isSuccess
            // tested first and the HTTP-error branch last. The outcomes are the same: any non-2xx
            // goes to apiErrorForErrorBody whatever the body, and the blank and decode checks
            // apply only to 2xx.
            readCappedResponseBody(response, SOURCE, operation).fold(
                onSuccess = { body: String ->
                    if (response.status.isSuccess()) {
                        if (body.isBlank()) {
                            SeldaroLogger.e(SOURCE, "$operation: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status),
                            )
                        } else {
                            try {
                                val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
                                SeldaroLogger.d(SOURCE, "$operation: success")
                                Result.success(decoded)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                SeldaroLogger.e(SOURCE, "$operation: 2xx body failed to decode: ${e.message}", e)
                                Result.failure(
                                    ApiError.Server(
                                        "decode_error",
                                        "Response could not be decoded: ${e.message}",
                                        status,
                                    ),
                                )
                            }
                        }
                    } else {
                        SeldaroLogger.e(SOURCE, "$operation: HTTP error ($status)")
                        // For a non-2xx status the body is passed on even when it is blank;
                        // apiErrorForErrorBody receives whatever the capped read returned.
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Never swallow cooperative cancellation.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, SOURCE, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(SOURCE, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(SOURCE, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(SOURCE, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        // SOURCE is the tag both for the logs above and for failOnErrorEnvelope, so the envelope
        // check reports under the same tag as the rest of this method.
        return result.failOnErrorEnvelope(SOURCE, "retrieveTemplate", { it.status }, { it.message })
    }


    /**
     * Posts to "/template/retrieve_all" and decodes a DocumentTemplateListResponse. The result
     * variable is called outcome but reaches failOnErrorEnvelope the same way as in the other
     * methods.
     */
    suspend fun retrieveAllTemplatesAsync(request: RetrieveAllDocumentTemplatesRequest): Result<DocumentTemplateListResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val tag = "DocumentNetwork"
        val operation = "retrieveAllTemplates"
        val outcome: Result<DocumentTemplateListResponse> = try {
            // The sub-path uses an underscore, "retrieve_all", unlike the hyphenated fetch paths
            // above, so it must be copied exactly when it is edited.
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/template/retrieve_all")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val failure = bodyResult.exceptionOrNull()
            if (failure != null) {
                Result.failure(failure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        // The local decoder shadows the property of the same name and holds the
                        // same instance, read once at the start of the call.
                        val decoded = decoder.decodeFromString<DocumentTemplateListResponse>(body)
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
                }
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
        return outcome.failOnErrorEnvelope("DocumentNetwork",
            "retrieveAllTemplates",
            { it.status },
            { it.message }
        )
    }


    /**
     * Sends the delete-template request and maps every outcome (HTTP error, blank or
     * undecodable body, timeout, I/O and other failures) to a failed [Result].
     */
    suspend fun deleteTemplateAsync(request: DeleteDocumentTemplateRequest): Result<DocumentTemplateResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<DocumentTemplateResponse> = try {
            // Endpoint.BASE plus Endpoint.TEMPLATE_DELETE gives the same base and sub-path pattern
            // that the other template methods write as literals.
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor(Endpoint.BASE, Endpoint.TEMPLATE_DELETE)) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // Every label in this method, the log text included, comes from Operation.DELETE, so
            // renaming the operation means changing only that constant.
            readCappedResponseBody(response, LOG_TAG, Operation.DELETE).fold(
                onSuccess = { body ->
                    when {
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: HTTP error ($status)")
                            Result.failure(apiErrorForErrorBody(status, body))
                        }
                        body.isBlank() -> {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: blank response body")
                            Result.failure(
                                ApiError.Server("empty_response", "Server returned empty response", status)
                            )
                        }
                        else -> try {
                            val decoded = json.decodeFromString<DocumentTemplateResponse>(body)
                            SeldaroLogger.d(LOG_TAG, "${Operation.DELETE}: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE}: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, Operation.DELETE))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "${Operation.DELETE} failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(LOG_TAG, Operation.DELETE, { it.status }, { it.message })
    }


    /**
     * Sends the generate-document request and maps every outcome (HTTP error, blank or
     * undecodable body, timeout, I/O or other failure) to a [Result] that is then checked
     * against the error envelope.
     */
    suspend fun generateAsync(request: GenerateDocumentRequest): Result<GeneratedDocumentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = decoder
        val op = "generate"

        // runCatching wraps a block that itself returns a Result, so its value is a Result of a
        // Result. An outer success holds the inner outcome, whether that is a success or a mapped
        // failure, and an outer failure holds a thrown exception. getOrElse below unwraps the
        // outer layer and maps thrown exceptions to ApiError values.
        val result = runCatching {
            val httpResponse = client.post(SeldaroConfig.shared().getRestApiEndPointFor(BASE_CONTEXT, "/generate")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value

            // The capped read is called here in extension form on the response; the result still
            // arrives as a Result and is checked before the status.
            val bodyResult = httpResponse.readCappedResponseBody(TAG, op)
            // exceptionOrNull is never null once isFailure is true, so the !! holds.
            // return@runCatching leaves only the runCatching block, and its value becomes the
            // inner Result.
            if (bodyResult.isFailure) return@runCatching Result.failure(bodyResult.exceptionOrNull()!!)
            val responseBody = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                // Non-2xx responses stop here with the error body, so the blank and decode steps
                // run only for 2xx statuses.
                return@runCatching Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            } else {
                if (responseBody.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    return@runCatching Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", statusCode),
                    )
                }
                try {
                    val response = decoder.decodeFromString<GeneratedDocumentResponse>(responseBody)
                    SeldaroLogger.d(TAG, "$op: success")
                    Result.success(response)
                } catch (e: CancellationException) {
                    // runCatching catches every Throwable, including this rethrown
                    // CancellationException, and the first arm of the when in getOrElse throws it
                    // again. That arm must stay first, or cancellation would become network_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode,
                        ),
                    )
                }
            }
        }.getOrElse { throwable ->
            when (throwable) {
                is CancellationException -> throw throwable
                is ResponseException -> Result.failure(apiErrorForResponseException(throwable, TAG, op))
                is HttpRequestTimeoutException -> {
                    // The when arms are checked in order, so HttpRequestTimeoutException must stay
                    // above IOException for timeouts to become ApiError.Timeout.
                    SeldaroLogger.e(TAG, "$op timed out: ${throwable.message}", throwable)
                    Result.failure(ApiError.Timeout(message = throwable.message ?: "Request timed out", cause = throwable))
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "$op I/O error: ${throwable.message}", throwable)
                    Result.failure(ApiError.Network("network_error", throwable.message ?: "Network I/O error", throwable))
                }
                else -> {
                    // This fallback also catches anything thrown by the endpoint lookup or the
                    // request builder, with "Network request failed" used when the message is
                    // null.
                    SeldaroLogger.e(TAG, "$op failed: ${throwable.message}", throwable)
                    Result.failure(
                        ApiError.Network(
                            "network_error",
                            throwable.message ?: "Network request failed",
                            throwable,
                        ),
                    )
                }
            }
        }
        // op is "generate" and serves both as the log label and as the envelope label.
        return result.failOnErrorEnvelope(
            TAG,
            op,
            { it.status },
            { it.message },
        )
    }


    /** POST `/api/document/generated/retrieve`. */
    suspend fun retrieveGeneratedAsync(
        request: RetrieveGeneratedDocumentRequest,
    ): Result<GeneratedDocumentResponse> {
        // Follows the fold form of retrieveConfigAsync, posting to "/generated/retrieve" and
        // decoding a GeneratedDocumentResponse with its own new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "DocumentNetwork"
        val operation = "retrieveGenerated"
        val result: Result<GeneratedDocumentResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/generated/retrieve"),
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failure while reading the body is passed on as it is.
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            // Runs only after the status and blank checks have passed, so a
                            // decode_error here always carries a 2xx status.
                            val decoded = json.decodeFromString<GeneratedDocumentResponse>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(decoded)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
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
        // A decoded body that carries an error envelope is turned into a failure.
        return result.failOnErrorEnvelope("DocumentNetwork",
            "retrieveGenerated",
            { it.status },
            { it.message },
        )
    }


    // GENERATED DOCUMENT
    suspend fun retrieveAllGeneratedAsync(request: RetrieveAllGeneratedDocumentsRequest): Result<GeneratedDocumentListResponse> {
        // The tag and the operation label are written as literals in every log call and in the
        // error and envelope calls, so renaming the operation means editing each of those strings.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val result: Result<GeneratedDocumentListResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/document", "/generated/retrieve_all")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The literal "retrieveAllGenerated" given to the body read must match the label in
            // the logs and the one passed to failOnErrorEnvelope, so that every log line for one
            // call carries the same operation name.
            val bodyResult = readCappedResponseBody(response, "DocumentNetwork", "retrieveAllGenerated")
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val responseString: String = bodyResult.getOrThrow()

                // For example, a 503 with an HTML body goes to apiErrorForErrorBody(503, html),
                // while a 200 whose body is only whitespace becomes empty_response with status
                // 200.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, responseString))
                } else if (responseString.isBlank()) {
                    SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: blank response body")
                    Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            status
                        )
                    )
                } else {
                    try {
                        // Decoding targets GeneratedDocumentListResponse. Any exception other than
                        // cancellation thrown here is turned into decode_error by the clause
                        // below.
                        val jsonResponseObject = json.decodeFromString<GeneratedDocumentListResponse>(
                            responseString
                        )
                        SeldaroLogger.d("DocumentNetwork", "retrieveAllGenerated: success")
                        Result.success(jsonResponseObject)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // apiErrorForResponseException receives the same literal tag and label as the log
            // lines, so its output can be matched to this call.
            Result.failure(apiErrorForResponseException(e, "DocumentNetwork", "retrieveAllGenerated"))
        } catch (e: HttpRequestTimeoutException) {
            // Caught before IOException, which it extends
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("DocumentNetwork", "retrieveAllGenerated failed: ${e.message}", e)
            // As in the other methods, an unclassified throwable ends as ApiError.Network with
            // code network_error and the throwable kept as its cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.failOnErrorEnvelope(
            "DocumentNetwork",
            "retrieveAllGenerated",
            { it.status },
            { it.message },
        )
    }
}
