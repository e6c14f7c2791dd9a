/*
 * Sends audit-log create and retrieve requests as JSON POSTs carrying a fresh Idempotency-Key
 * header, in two styles. The callback methods launch on a scope owned by the instance and hand the
 * decoded response, or null on any failure, to onResult. The suspend methods return a Result whose
 * failures are ApiError values, so callers can tell HTTP, empty, decode, timeout and network
 * failures apart. Every path resolves its URL through SeldaroConfig, posts via the shared
 * seldaroClient and rethrows cancellation; instances come from Koin through shared().
 */
package com.seldaro.commerce.feature.auditlog.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.auditlog.network.CreateAuditLogRequest
import com.seldaro.core.feature.auditlog.network.CreateAuditLogResponse
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogRequest
import com.seldaro.core.feature.auditlog.network.RetrieveAuditLogResponse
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
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

/**
 * Implements the callback contract of IAuditLogNetwork and adds typed suspend variants that share
 * its json instance but not its scope.
 */
class AuditLogNetwork : IAuditLogNetwork {

    /**
     * SupervisorJob keeps one failed request from cancelling the scope or sibling requests.
     * Dispatchers.Default means onResult runs on a background thread, so UI callers must switch
     * threads themselves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + SeldaroScope.loggingExceptionHandler("AuditLogNetwork"))
    /** Canonical shared [Json] (see [AppJson]). */
    val json: Json = AppJson.json

    /**
     * Fire-and-forget: returns at once, then later calls onResult with the decoded body, or with
     * null for a blank body, a non-2xx status or any caught exception.
     */
    override fun create(
        request: CreateAuditLogRequest,
        onResult: (CreateAuditLogResponse?) -> Unit
    ) {
        scope.launch {
            // The URL is resolved before the try, so an exception from SeldaroConfig goes to the
            // scope's logging handler instead of the catch, and onResult is not called.
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/audit-log/", "CREATE_AUDIT_LOG")
            try {
                // A new key is made per call, so calling create again after a failure sends a
                // different key.
                val idempotencyKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val raw = response.bodyAsText()
                // The blank check runs before the status check, so a 500 with an empty body gives
                // null without the HTTP log line below.
                if (raw.isBlank()) { onResult(null); return@launch }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("AuditLogNetwork", "create: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                // Decoding to a nullable type lets a literal JSON null body reach onResult as
                // null; malformed JSON throws into the catch, which also yields null.
                onResult(json.decodeFromString<CreateAuditLogResponse?>(raw))
            } catch (e: Throwable) {
                // Rethrowing keeps coroutine cancellation working; swallowing it would log a
                // spurious failure and call onResult(null) for a cancelled request.
                if (e is CancellationException) throw e
                SeldaroLogger.e("AuditLogNetwork", "create failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Same flow as create, but with the RETRIEVE_AUDIT_LOG endpoint key and
     * RetrieveAuditLogResponse; retrieval is also sent as a POST with an idempotency key.
     */
    override fun retrieve(
        request: RetrieveAuditLogRequest,
        onResult: (RetrieveAuditLogResponse?) -> Unit
    ) {
        scope.launch {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/audit-log/", "RETRIEVE_AUDIT_LOG")
            try {
                val idempotencyKey = IdempotencyKey.fresh()

                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }

                val raw = response.bodyAsText()
                if (raw.isBlank()) { onResult(null); return@launch }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("AuditLogNetwork", "retrieve: HTTP ${response.status.value}")
                    onResult(null); return@launch
                }
                onResult(json.decodeFromString<RetrieveAuditLogResponse?>(raw))
            } catch (e: Throwable) {
                if (e is CancellationException) throw e
                SeldaroLogger.e("AuditLogNetwork", "retrieve failed", e)
                onResult(null)
            }
        }
    }

    /**
     * Typed outcome for an audit-log submission; does not throw except on cancellation.
     * Non-2xx responses map to an [ApiError] built from the error body, transport failures
     * to [ApiError.Network] or [ApiError.Timeout]. A fresh [IdempotencyKey] is sent as the
     * `Idempotency-Key` header.
     */
    suspend fun createAsync(request: CreateAuditLogRequest): Result<CreateAuditLogResponse> {
        // Made outside the try, once per call, so each call sends exactly one key.
        val idempotencyKey = IdempotencyKey.fresh()
        val jsonInstance = json
        with(jsonInstance) {
            val op = "create"
            val tag = "AuditLogNetwork"
            // Stays 0 until a response arrives; it is read only after that assignment, as httpCode
            // in the ApiError values and in log text.
            var streamedStatus = 0
            return try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/audit-log/", "CREATE_AUDIT_LOG")
                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                streamedStatus = response.status.value
                // The body is read before the status check so error responses can still be turned
                // into an ApiError. getOrElse is inline, so this return leaves createAsync with
                // the reader's own failure.
                val body = readCappedResponseBody(response, tag, op).getOrElse {
                    return Result.failure(it)
                }
                // Any non-2xx status, even with a blank body, goes to apiErrorForErrorBody. For
                // example, a 409 with a JSON error body becomes apiErrorForErrorBody(409, body).
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${streamedStatus})")
                    return Result.failure(apiErrorForErrorBody(streamedStatus, body))
                }
                // Only 2xx reaches here. A 204 with an empty body fails as ApiError.Server with
                // httpCode 204 and code empty_response, because a non-null response cannot be
                // decoded from nothing.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            httpCode = streamedStatus,
                            code = "empty_response",
                            message = "Server returned empty response"
                        )
                    )
                }
                // The inner try marks decode failures of a successful response as Server errors
                // with code decode_error, keeping them apart from the transport failures caught
                // below. It catches Exception only, so an Error during decoding reaches the outer
                // Throwable branch.
                try {
                    val response = json.decodeFromString<CreateAuditLogResponse>(body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(response)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            httpCode = streamedStatus,
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}"
                        )
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                // Builds the ApiError from the exception's response through the shared helper;
                // unlike the other branches, no log line is written here.
                Result.failure(apiErrorForResponseException(e, tag, op))
            } catch (e: HttpRequestTimeoutException) {
                // This branch must stay above the IOException one, because Ktor's
                // HttpRequestTimeoutException is an IOException and would otherwise be reported as
                // a network error.
                SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
                Result.failure(
                    ApiError.Timeout(
                        message = e.message ?: "Request timed out",
                        cause = e
                    )
                )
            } catch (e: IOException) {
                // Socket and stream failures end up here as ApiError.Network with code
                // network_error, using the exception message when there is one.
                SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e
                    )
                )
            } catch (e: Throwable) {
                // Catches everything else, including exceptions from SeldaroConfig while resolving
                // the URL, and reports it as network_error too, so callers cannot tell it from an
                // I/O failure by code alone.
                SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e
                    )
                )
            }
        }
    }

    /**
     * Typed retrieval — see [createAsync].
     */
    suspend fun retrieveAsync(request: RetrieveAuditLogRequest): Result<RetrieveAuditLogResponse> {
        val idempotencyKey = IdempotencyKey.fresh()
        val jsonInstance = json
        with(jsonInstance) {
            val op = "retrieve"
            val tag = "AuditLogNetwork"
            var streamedStatus = 0
            return try {
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/audit-log/", "RETRIEVE_AUDIT_LOG")
                val response = seldaroClient.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                streamedStatus = response.status.value
                val body = readCappedResponseBody(response, tag, op).getOrElse {
                    return Result.failure(it)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${streamedStatus})")
                    return Result.failure(apiErrorForErrorBody(streamedStatus, body))
                }
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            httpCode = streamedStatus,
                            code = "empty_response",
                            message = "Server returned empty response"
                        )
                    )
                }
                try {
                    val response = json.decodeFromString<RetrieveAuditLogResponse>(body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(response)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            httpCode = streamedStatus,
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}"
                        )
                    )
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
                        cause = e
                    )
                )
            } catch (e: IOException) {
                SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network I/O error",
                        cause = e
                    )
                )
            } catch (e: Throwable) {
                SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
                Result.failure(
                    ApiError.Network(
                        code = "network_error",
                        message = e.message ?: "Network request failed",
                        cause = e
                    )
                )
            }
        }
    }

    companion object {
        /**
         * Resolves the instance from Koin on each call; whether callers share one scope depends on
         * how the Koin module defines AuditLogNetwork.
         */
        fun shared(): AuditLogNetwork {
            // Referencing the object makes sure SeldaroKoin is initialised.
            SeldaroKoin
            // Koin's get throws if no AuditLogNetwork definition is registered, so the module must
            // be loaded before the first call.
            return KoinPlatform.getKoin().get<AuditLogNetwork>()
        }
    }
}
