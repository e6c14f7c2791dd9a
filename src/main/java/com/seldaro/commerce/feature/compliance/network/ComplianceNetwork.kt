/*
 * Sends compliance requests for data export, data deletion and consent to the REST backend and
 * returns the decoded reply in two styles. The callback entry points launch a suspending method on
 * a private background scope, and that method calls onResult with either the decoded response or
 * null, giving no reason for a null. The Async methods suspend the caller and return a Result
 * whose failure is an ApiError built from the status and body, a timeout or the thrown exception.
 * Requests are POSTed as JSON with a fresh Idempotency-Key, decoded with the shared json field,
 * and CancellationException is rethrown.
 */
package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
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

import java.util.concurrent.CancellationException

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.Json
import com.seldaro.core.feature.compliance.network.CreateDataExportRequest
import com.seldaro.core.feature.compliance.network.CreateDataExportResponse
import com.seldaro.core.feature.compliance.network.DownloadDataExportRequest
import com.seldaro.core.feature.compliance.network.DownloadDataExportResponse
import io.ktor.client.statement.HttpResponse
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportResponse
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse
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
import java.io.IOException
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import kotlinx.serialization.decodeFromString
import com.seldaro.core.di.SeldaroKoin
import io.ktor.client.request.request
import io.ktor.client.utils.EmptyContent

/**
 * The only state is json, which the decode steps read, and scope, which runs the callback
 * wrappers. Both are created with the instance and never replaced. shared() returns the instance
 * registered with Koin, but the class can also be constructed directly.
 */
class ComplianceNetwork : IComplianceNetwork {

    /**
     * Callback form of the create-deletion call. onResult gets a decoded response only when the
     * body is non-blank, the status is 2xx and decoding succeeds. A blank body, an error status
     * and any thrown exception other than cancellation all end in onResult(null), so the caller
     * cannot tell those causes apart.
     */
    suspend fun performCreateDeletion(
        request: CreateDataDeletionRequest?,
        onResult: (CreateDataDeletionResponse?) -> Unit
    ) {
        // Here coroutineScope only provides the label for return@coroutineScope. No child
        // coroutines are started, so the function completes once the request and the callback have
        // run.
        coroutineScope {
            // The endpoint is resolved before the try, so an exception from the config lookup is
            // not turned into onResult(null). It leaves this function and, under the wrapper's
            // launch, reaches the scope's logging exception handler instead.
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_DELETION")

            try {
                // A new key is minted on every call, so two calls with the same request carry
                // different Idempotency-Key values.
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                // The request may be null and is passed to setBody unchanged; the body is declared
                // as JSON.
                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                // The whole body is read as text before the status is checked, because both the
                // blank test and the decode below work on this string.
                val responseText = response.bodyAsText()

                // Blankness is tested before the status. An empty or whitespace-only body
                // therefore ends here with onResult(null) whether the status is 200 or 500, and
                // only non-blank bodies reach the status check.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "createDeletion: null response")
                    onResult(null)
                    return@coroutineScope
                } else {
                    SeldaroLogger.d(TAG, "createDeletion: success")
                }

                val statusCode = response.status

                // Only a 2xx status is decoded. Because the target type is nullable, a body
                // holding the JSON literal null decodes to null and is passed on as
                // onResult(null). A malformed body throws and is handled by the catch below.
                if (statusCode.isSuccess()) {
                    val parsedResponse =
                        json.decodeFromString<CreateDataDeletionResponse?>(responseText)
                    onResult(parsedResponse)
                    return@coroutineScope
                } else {
                    SeldaroLogger.e(TAG, "createDeletion: HTTP ${statusCode.value}")
                }
                // Reached only for a non-2xx status with a non-blank body. The error body is not
                // parsed; only the status code is logged.
                onResult(null)
            } catch (e: Throwable) {
                // Cancellation must be rethrown. Swallowing it here would report onResult(null) to
                // a cancelled caller and stop the cancellation from reaching the enclosing
                // coroutine.
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "createDeletion failed: ${e.message}", e)
                // Every other throwable ends here, including a decode error from the 2xx branch
                // and transport failures from post or bodyAsText. It is logged with its stack
                // trace and reported as null.
                onResult(null)
            }
        }
    }

    /**
     * Callback form of the cancel-deletion call. It runs the same sequence as
     * performCreateDeletion: fresh key, POST, blank check, status check, nullable decode. Every
     * failure other than cancellation is reported as onResult(null).
     */
    suspend fun performCancelDeletion(
        request: CancelDataDeletionRequest?,
        onResult: (CancelDataDeletionResponse?) -> Unit
    ) {
        coroutineScope {
            val endpoint =
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")

            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val client = seldaroClient

                val response = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val responseText = response.bodyAsText()

                // An empty body counts as failure before the status is consulted. For example, a
                // 204 with no content gives onResult(null) even though 204 is a success status.
                if (responseText.isBlank()) {
                    SeldaroLogger.e(TAG, "cancelDeletion: null response")
                    onResult(null)
                    return@coroutineScope
                } else {
                    SeldaroLogger.d(TAG, "cancelDeletion: success")
                }

                val statusCode = response.status

                // Decode errors are not caught locally. They fall to the outer catch and are
                // logged as a cancelDeletion failure.
                if (statusCode.isSuccess()) {
                    val parsedResponse =
                        json.decodeFromString<CancelDataDeletionResponse?>(responseText)
                    onResult(parsedResponse)
                    return@coroutineScope
                } else {
                    SeldaroLogger.e(TAG, "cancelDeletion: HTTP ${statusCode.value}")
                }
                onResult(null)
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e(TAG, "cancelDeletion failed: ${e.message}", e)
                onResult(null)
            }
        }
    }

    /**
     * Holds the log tag and the lookup through the global Koin container.
     */
    companion object {
        /**
         * This is the same value as the literal tag passed by the export and consent methods and
         * by the scope's exception handler, so every log line from this class carries one tag.
         */
        private const val TAG = "ComplianceNetwork"

        /**
         * Resolves the instance from the global Koin container. Koin must be started with a
         * ComplianceNetwork definition before the first call, or the lookup throws. Whether
         * repeated calls return the same instance depends on how that definition is declared.
         */
        fun shared(): ComplianceNetwork {
            return KoinPlatform.getKoin().get<ComplianceNetwork>()
        }
    }


    /**
     * Callback form of the create-export call. Unlike the deletion methods it takes onResult first
     * and uses early returns, but the outcome rules are the same: a blank body, a non-2xx status
     * or any non-cancellation exception gives onResult(null).
     */
    suspend fun performCreateExport(
        onResult: (CreateDataExportResponse?) -> Unit,
        request: CreateDataExportRequest,
    ) {
        coroutineScope {
            val endpoint="/api/compliance/"
            val path=SeldaroConfig.shared().getRestApiEndPointFor(endpoint,"CREATE_DATA_EXPORT")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val text = response.bodyAsText()
                // A 200 whose body is only whitespace ends here. A 404 with a JSON error body
                // passes this test and is then rejected by the status check that follows.
                if (text.isBlank()) {
                    SeldaroLogger.e("ComplianceNetwork", "createExport: null response")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("ComplianceNetwork", "createExport: success")
                // A non-2xx reply with a non-blank body is logged by its status and reported as
                // null; the body text is not inspected.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComplianceNetwork", "createExport: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // Decoded into the nullable type, so a literal null body gives onResult(null). A
                // decode exception is caught below and also gives null.
                onResult(json.decodeFromString<CreateDataExportResponse?>(text))
            } catch (ex: Throwable) {
                if (ex is CancellationException) throw ex
                SeldaroLogger.e("ComplianceNetwork", "createExport failed: ${ex.message}", ex)
                onResult(null)
            }
        }
    }

    /**
     * Callback form of the download-export call. Its flow matches performCreateExport apart from
     * the endpoint key and the response type.
     */
    suspend fun performDownloadExport(
        onResult: (DownloadDataExportResponse?) -> Unit,
        request: DownloadDataExportRequest,
    ) {
        coroutineScope {
            val endpoint="/api/compliance/"
            val path=SeldaroConfig.shared().getRestApiEndPointFor(endpoint,"DOWNLOAD_DATA_EXPORT")
            try {
                val idempotencyKey = IdempotencyKey.fresh()
                val response: HttpResponse = seldaroClient.post(path) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val text = response.bodyAsText()
                if (text.isBlank()) {
                    SeldaroLogger.e("ComplianceNetwork", "downloadExport: null response")
                    onResult(null)
                    return@coroutineScope
                }
                SeldaroLogger.d("ComplianceNetwork", "downloadExport: success")
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("ComplianceNetwork", "downloadExport: HTTP ${response.status.value}")
                    onResult(null)
                    return@coroutineScope
                }
                // The decoded DownloadDataExportResponse is passed on as it is; none of its fields
                // are checked here.
                onResult(json.decodeFromString<DownloadDataExportResponse?>(text))
            } catch (ex: Throwable) {
                if (ex is CancellationException) throw ex
                SeldaroLogger.e("ComplianceNetwork", "downloadExport failed: ${ex.message}", ex)
                onResult(null)
            }
        }
    }


    /**
     * Callback form of the grant-consent call. It runs directly in the caller's coroutine without
     * coroutineScope, so a plain return exits. The outcome rules match the other callback methods.
     */
    suspend fun performGrantConsent(
        request: GrantConsentRequest?,
        onResult: (GrantConsentResponse?) -> Unit
    ) {
        val endPoint =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compliance/",
                "GRANT_CONSENT"
            )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body: String = response.bodyAsText()
            // A blank body is rejected before the status, so an empty 2xx reply is reported the
            // same way as a failed request.
            if (body.isBlank()) {
                SeldaroLogger.e("ComplianceNetwork", "grantConsent: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("ComplianceNetwork", "grantConsent: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComplianceNetwork", "grantConsent: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            onResult(json.decodeFromString<GrantConsentResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComplianceNetwork", "grantConsent failed: ${e.message}", e)
            onResult(null)
        }
    }

    /**
     * Callback form of the retrieve-consents call, structured like performGrantConsent and
     * differing only in the endpoint key and the response type.
     */
    suspend fun performRetrieveConsents(
        request: RetrieveConsentRequest?,
        onResult: (RetrieveConsentResponse?) -> Unit
    ) {
        val endPoint =
            SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/compliance/",
                "RETRIEVE_CONSENT"
            )
        try {
            val idempotencyKey = IdempotencyKey.fresh()
            val response = seldaroClient.post(endPoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val body: String = response.bodyAsText()
            if (body.isBlank()) {
                SeldaroLogger.e("ComplianceNetwork", "retrieveConsents: null response")
                onResult(null)
                return
            }
            SeldaroLogger.d("ComplianceNetwork", "retrieveConsents: success")
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("ComplianceNetwork", "retrieveConsents: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // The decode is nullable, so a literal null body reaches the callback as null.
            onResult(json.decodeFromString<RetrieveConsentResponse?>(body))
        } catch (e: Throwable) {
            if (e is CancellationException) throw e
            SeldaroLogger.e("ComplianceNetwork", "retrieveConsents failed: ${e.message}", e)
            onResult(null)
        }
    }


    /**
     * Shared decoder taken from AppJson.json. It is a val and is read by every decode call in this
     * class.
     */
    val json: Json = AppJson.json
    // Background scope; failures in one request are logged and do not cancel the others.
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("ComplianceNetwork")
    )
    
    /**
     * All nine methods follow this pattern: launch the matching suspending body on the background
     * scope with the caller's request and callback.
     */
    override fun createExport(request: CreateDataExportRequest,
                              onResult: (CreateDataExportResponse?) -> Unit) {
        // launch returns at once, and the suspending body runs on Dispatchers.Default. onResult is
        // therefore invoked on a background thread, and a caller that touches UI must switch
        // threads itself. If an exception escapes the body, onResult is not called and the
        // exception goes to the scope's handler.
        scope.launch {
            performCreateExport(onResult, request)
        }
    }

    override fun retrieveExports(request: RetrieveDataExportRequest,
                                 onResult: (RetrieveDataExportResponse?) -> Unit) {
        scope.launch {
            performRetrieveExports(onResult, request)
        }
    }

    override fun downloadExport(request: DownloadDataExportRequest,
                                onResult: (DownloadDataExportResponse?) -> Unit) {
        scope.launch {
            performDownloadExport(onResult, request)
        }
    }

    override fun createDeletion(request: CreateDataDeletionRequest,
                                onResult: (CreateDataDeletionResponse?) -> Unit) {
        // performCreateDeletion takes the request first, while the export methods take onResult
        // first, so the wrappers pass their arguments in different orders to match each signature.
        scope.launch {
            performCreateDeletion(request, onResult)
        }
    }

    override fun retrieveDeletions(request: RetrieveDataDeletionRequest,
                                   onResult: (RetrieveDataDeletionResponse?) -> Unit) {
        scope.launch {
            performRetrieveDeletions(onResult, request)
        }
    }

    override fun cancelDeletion(request: CancelDataDeletionRequest,
                                onResult: (CancelDataDeletionResponse?) -> Unit) {
        scope.launch {
            performCancelDeletion(request, onResult)
        }
    }

    override fun grantConsent(request: GrantConsentRequest,
                              onResult: (GrantConsentResponse?) -> Unit) {
        scope.launch {
            performGrantConsent(request, onResult)
        }
    }

    override fun revokeConsent(request: RevokeConsentRequest,
                               onResult: (RevokeConsentResponse?) -> Unit) {
        scope.launch {
            revokeConsentRequest(request, onResult)
        }
    }

    override fun retrieveConsents(request: RetrieveConsentRequest,
                                  onResult: (RetrieveConsentResponse?) -> Unit) {
        scope.launch {
            performRetrieveConsents(request, onResult)
        }
    }

    /**
     * Suspending create-export call that returns a Result instead of using a callback. The checks
     * run in a fixed order: capped body read, status, blank body, decode. The first check that
     * fails decides the ApiError. Thrown exceptions are split by type into response, timeout, I/O
     * and catch-all cases, and cancellation is rethrown.
     */
    override suspend fun createExportAsync(request: CreateDataExportRequest): Result<CreateDataExportResponse> {
        val tag = "ComplianceNetwork"
        val op = "createExport"
        // Minted once per call and outside the try. An exception from IdempotencyKey.fresh() is
        // not covered by the catches below and propagates to the caller.
        val idempotencyKey = IdempotencyKey.fresh()

        return try {
            val client = seldaroClient
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_EXPORT")
            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // getOrElse with return is a non-local return from the whole function. A failed body
            // read is returned unchanged and skips the catches below, so it is not rewrapped as
            // ApiError.Network.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            // The status is checked before blankness, the reverse of the callback path. A 503 with
            // an empty body therefore becomes apiErrorForErrorBody(503, body) rather than
            // empty_response.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error (${response.status.value})")
                return Result.failure(apiErrorForErrorBody(response.status.value, body))
            }
            // Reached only with a 2xx status. For example, a 204 with no content gives
            // ApiError.Server with code empty_response and httpCode 204.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = response.status.value
                    )
                )
            }

            // The target type is non-nullable, so a body holding the literal null fails to decode
            // and becomes decode_error. In the callback path the same body yields null.
            return try {
                val data = json.decodeFromString<CreateDataExportResponse>(body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(data)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Only decode failures of a 2xx body land here. The status code is kept in
                // httpCode, so callers can tell a 200 decode failure from a transport error.
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = response.status.value
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException from its response validation.
            // apiErrorForResponseException builds the ApiError, and no separate log line is
            // written here.
            apiErrorForResponseException(e, tag, op).let { return Result.failure(it) }
        } catch (e: HttpRequestTimeoutException) {
            // This catch is kept ahead of the broader IOException and Throwable catches, so a
            // request timeout is reported as ApiError.Timeout rather than Network. A null message
            // falls back to a fixed text.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            // I/O failures during the exchange, such as a dropped connection, become
            // ApiError.Network with code network_error and the exception kept as cause.
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (t: Throwable) {
            // Catch-all for anything else thrown in the try, including a failing endpoint lookup.
            // It uses the same network_error code as I/O failures, so those two cases differ only
            // in message and cause.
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
     * Same flow and error mapping as createExportAsync. The URL is set inside the request builder
     * instead of being passed to post, which sends the same POST.
     */
    override suspend fun retrieveExportsAsync(
        request: RetrieveDataExportRequest
    ): Result<RetrieveDataExportResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val serviceName = "ComplianceNetwork"
        val operation = "retrieveExports"
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_EXPORT")
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that the error-body mapping below has
            // the text. A read failure is returned unchanged through the non-local return.
            val body = readCappedResponseBody(response, serviceName, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(serviceName, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(serviceName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This try is the last expression of the outer try, so its success Result or its
            // decode_error Result becomes the method's return value.
            try {
                val decoded = json.decodeFromString<RetrieveDataExportResponse>(body)
                SeldaroLogger.d(serviceName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(serviceName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // The mapped ResponseException is returned as the value of the try expression rather
            // than through an explicit return; the outcome is the same as in createExportAsync.
            Result.failure(apiErrorForResponseException(e, serviceName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(serviceName, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(serviceName, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(serviceName, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * KMP engine bridging the `api/compliance/` REST contract (transport layer).
     */

    override suspend fun downloadExportAsync(
        request: DownloadDataExportRequest?
    ): Result<DownloadDataExportResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComplianceNetwork"
        val operation = "downloadExport"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "DOWNLOAD_DATA_EXPORT")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                // Unlike the other Async methods, this one takes a nullable request, which is
                // passed to setBody unchanged.
                setBody(request)
            }
            val status = response.status.value
            // Body is read with a size cap; a read failure is returned as is.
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
            try {
                // Passing the serializer explicitly decodes the same way as the reified
                // decodeFromString form used elsewhere in this class.
                val decoded = json.decodeFromString(DownloadDataExportResponse.serializer(), body)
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
                        status
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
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
     * Compliance network client: sends the data-deletion request and maps
     * its outcome to a Result.
     */

    /** POST to the compliance CREATE_DATA_DELETION endpoint — mints a fresh `Idempotency-Key`. */
    override suspend fun createDeletionAsync(
        request: CreateDataDeletionRequest,
    ): Result<CreateDataDeletionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val callSite = "createDeletion"
        // The try is used as a statement here, so every branch ends in its own return instead of
        // yielding a value.
        try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_DELETION")
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // exceptionOrNull followed by getOrThrow has the same effect as getOrElse with return
            // in the other methods: a read failure is returned unchanged. getOrThrow only sees a
            // successful Result, because a failed one has already returned.
            val bodyResult = readCappedResponseBody(response, TAG, callSite)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$callSite: HTTP error ($status)")
                // For a non-2xx status, the body, possibly blank, goes to apiErrorForErrorBody
                // along with the status code. A 409 with a JSON error body becomes whatever
                // ApiError that mapper builds from 409 and that text.
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$callSite: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString<CreateDataDeletionResponse>(body)
                SeldaroLogger.d(TAG, "$callSite: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$callSite: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, callSite))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$callSite timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$callSite I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$callSite failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }


    /**
     * Suspending retrieve-deletions call with the same check order as the other Async methods. The
     * ApiError fields are written as named arguments, so their order differs from the positional
     * calls elsewhere, but the values match.
     */
    override suspend fun retrieveDeletionsAsync(request: RetrieveDataDeletionRequest): Result<RetrieveDataDeletionResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "ComplianceNetwork"
        val operation = "retrieveDeletions"
        return try {
            val client = seldaroClient
            val path = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_DELETION")

            val httpResponse = client.post {
                method = HttpMethod.Post
                url(path)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = httpResponse.status.value
            // A failure while reading the body is handed back unchanged
            val bodyResult = httpResponse.readCappedResponseBody(logTag, operation)
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            // getOrThrow only sees a successful Result here, because a failed one has already
            // returned on the line above.
            val responseText = bodyResult.getOrThrow()

            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(
                    logTag,
                    "$operation: HTTP error (${httpResponse.status.value})"
                )
                return Result.failure(
                    apiErrorForErrorBody(
                        httpCode = httpResponse.status.value,
                        body = responseText
                    )
                )
            }

            // The status is already known to be 2xx at this point, and httpCode records it, for
            // example 200.
            if (responseText.isBlank()) {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server(
                        httpCode = status,
                        code = "empty_response",
                        message = "Server returned empty response"
                    )
                )
            }

            // The decode try is an expression whose catch returns directly from the method.
            // decoded is therefore assigned only on success, and the success log below runs only
            // then.
            val decoded = try {
                json.decodeFromString<RetrieveDataDeletionResponse>(responseText)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        httpCode = status,
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}"
                    )
                )
            }

            SeldaroLogger.d(logTag, "$operation: success")
            Result.success(decoded)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    /**
     * Typed Ktor client for the compliance service (`/api/compliance/...`).
     *
     * Every request goes through [seldaroClient] with the REST host from
     * [SeldaroConfig.getRestApiEndPointFor]. `cancel-deletion` is a state-changing POST, so it
     * carries a fresh `Idempotency-Key`.
     *
     * Failures are mapped to [ApiError]: non-2xx bodies via the shared error-body mapping, timeouts as
     * [ApiError.Timeout], and transport problems as [ApiError.Network].
     */

    /**
     * Cancels a pending data-deletion request.
     */
    override suspend fun cancelDeletionAsync(
        request: CancelDataDeletionRequest,
    ): Result<CancelDataDeletionResponse> {
        // The key is minted outside the try, and the endpoint is built inline in the post call. A
        // lookup failure there is caught by the Throwable branch and becomes network_error.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            val body = response.readCappedResponseBody(tag = TAG, method = "cancelDeletion")
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancelDeletion: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "cancelDeletion: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status),
                )
            }
            try {
                val decoded = json.decodeFromString(CancelDataDeletionResponse.serializer(), body)
                SeldaroLogger.d(TAG, "cancelDeletion: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "cancelDeletion: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag = TAG, method = "cancelDeletion"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "cancelDeletion timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "cancelDeletion I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "cancelDeletion failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Compliance network client that grants consent over HTTP and maps the
     * outcome to a Result.
     */

    override suspend fun grantConsentAsync(request: GrantConsentRequest): Result<GrantConsentResponse> {
        // Same sequence as the other Async methods. TAG is used for logging, and operation names
        // the call in every log line and error mapping.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "grantConsent"
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "GRANT_CONSENT")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The capped read happens before the status check. Its failure is returned unchanged
            // and never reaches the catches below.
            val body = readCappedResponseBody(response, TAG, operation).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$operation: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<GrantConsentResponse>(body)
                SeldaroLogger.d(TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * Posts to the REVOKE_CONSENT endpoint and maps the outcome with the same rules as
     * grantConsentAsync, under the key, tag and operation names set up here.
     */
    override suspend fun revokeConsentAsync(request: RevokeConsentRequest): Result<RevokeConsentResponse> {
        val key = IdempotencyKey.fresh()
        val tag = "ComplianceNetwork"
        val operation = "revokeConsent"
        // Every failure is mapped to an ApiError; cancellation is rethrown.
        return try {
            // Resolved inside the try, so a config failure becomes ApiError.Network through the
            // catch-all.
            val base = SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "REVOKE_CONSENT")
            val response = seldaroClient.post(base) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = response.status.value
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
                val decoded = json.decodeFromString(RevokeConsentResponse.serializer(), body)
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

    /**
     * Same rules as the other Async methods, written as a when on the status. The 2xx branch runs
     * the blank and decode checks, and the else branch maps the error body.
     */
    override suspend fun retrieveConsentsAsync(
        request: RetrieveConsentRequest
    ): Result<RetrieveConsentResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "ComplianceNetwork"
        val op = "retrieveConsents"
        return try {
            val url = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_CONSENT")

            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }

            val status = response.status.value
            val body   = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            when {
                // The blank check sits inside the success branch, so a non-2xx reply with an empty
                // body still goes to apiErrorForErrorBody, as in the other Async methods.
                response.status.isSuccess() -> {
                    if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    }
                    try {
                        val decoded = json.decodeFromString<RetrieveConsentResponse>(body)
                        SeldaroLogger.d(tag, "$op: success")
                        // The when is the last expression of the try, so this Result is the
                        // method's return value.
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
                else -> {
                    // For example, a 401 with any body is logged as HTTP error (401) and mapped
                    // from that status and body.
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            // Anything not matched above, including a failed endpoint lookup, ends as
            // network_error with the throwable kept as cause.
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
