/*
 * Sends compute billing requests (listing plans, reading a subscription, starting a checkout,
 * cancelling) as JSON POSTs and turns the replies into typed responses. Two styles use the same
 * endpoints. The callback overrides go through the inline helper `call`, which turns every failure
 * into a null result. Each *Async method instead returns a Result whose failure is an ApiError
 * saying whether the HTTP status, an empty or undecodable body, a timeout or the network was at
 * fault. Every request builds its URL from SeldaroConfig under the /api/compute prefix, decodes
 * with `decoder` and sends a newly generated Idempotency-Key, and coroutine cancellation is always
 * rethrown rather than reported.
 */
package com.seldaro.compute.feature.billing.network

import com.seldaro.compute.feature.billing.model.CancelSubscriptionRequest
import com.seldaro.compute.feature.billing.model.CancelSubscriptionResponse
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionRequest
import com.seldaro.compute.feature.billing.model.CreateCheckoutSessionResponse
import com.seldaro.compute.feature.billing.model.ListPlansRequest
import com.seldaro.compute.feature.billing.model.ListPlansResponse
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionRequest
import com.seldaro.compute.feature.billing.model.RetrieveSubscriptionResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.seldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

import org.koin.mp.KoinPlatform

/**
 * Holds no state of its own: each call reads config and `seldaroClient` afresh, so separate
 * instances behave alike.
 */
class BillingNetwork : BaseNetwork(), IBillingNetwork {

    companion object {
        /**
         * Log tag shared by every message in this class, whichever operation wrote it.
         */
        private const val TAG = "BillingNetwork"

        /**
         * Looks the instance up in the global Koin container on every call, so BillingNetwork must
         * be declared in a loaded Koin module first or Koin throws for the missing definition.
         */
        fun shared(): BillingNetwork =
            KoinPlatform.getKoin().get<BillingNetwork>()
    }

    /**
     * Posts [request] to the compute billing [path] and hands the decoded body to [onResult],
     * or null on any HTTP error, blank body or failure.
     */
    private suspend inline fun <reified REQ, reified RESP> call(
        path: String,
        request: REQ,
        label: String,
        onResult: (RESP?) -> Unit
    ) {
        // The URL is resolved before the try block, so an exception from SeldaroConfig reaches the
        // caller instead of becoming a null result.
        val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", path)
        var decoded: RESP? = null
        try {
            // A new key is generated per invocation, so two calls with identical requests still
            // send different keys.
            val idem = IdempotencyKey.fresh()
            val httpClient = seldaroClient
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            // The whole body is read as text before the status is checked; on a non-2xx status it
            // is dropped and only the numeric status is logged.
            val rawBody = response.bodyAsText()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "shared: HTTP ${response.status.value}")
                onResult(null)
                return
            }
            // An empty or whitespace-only 2xx body, such as a 204 reply, gives null without any
            // decode attempt.
            if (rawBody.isBlank()) {
                onResult(null)
                return
            } else {
                // Decoding to the nullable RESP? means a body of literal JSON null decodes to null
                // instead of failing, so a null result can also mean the server sent null.
                decoded = decoder.decodeFromString<RESP?>(rawBody)
            }
        } catch (e: Throwable) {
            // Rethrown so a cancelled coroutine stops instead of reporting null; anything else,
            // including decode errors and Ktor exceptions, is logged under `label` and reported as
            // null.
            if (e is CancellationException) throw e
            SeldaroLogger.e(TAG, "$label failed: ${e.message}", e)
            onResult(null)
            return
        }
        // Called outside the try, so an exception thrown by onResult at this point reaches the
        // caller instead of being caught.
        onResult(decoded)
    }

    /**
     * Callback form of plan listing: any failure arrives as null, with the detail only in the log;
     * listPlansAsync calls the same path and keeps the error.
     */
    override suspend fun listPlans(
        request: ListPlansRequest,
        onResult: (ListPlansResponse?) -> Unit
    ) {
        call<ListPlansRequest, ListPlansResponse>("/billing/plans", request, "listPlans", onResult)
    }

    override suspend fun retrieveSubscription(
        request: RetrieveSubscriptionRequest,
        onResult: (RetrieveSubscriptionResponse?) -> Unit
    ) {
        // Type arguments pick both the request serializer and the response type that `call`
        // decodes.
        call<RetrieveSubscriptionRequest, RetrieveSubscriptionResponse>("/billing/subscription", request, "retrieveSubscription", onResult)
    }

    override suspend fun createCheckoutSession(
        request: CreateCheckoutSessionRequest,
        onResult: (CreateCheckoutSessionResponse?) -> Unit
    ) {
        // As with the other callback methods, the result cannot tell a network failure from an
        // HTTP error.
        call<CreateCheckoutSessionRequest, CreateCheckoutSessionResponse>("/billing/checkout", request, "createCheckoutSession", onResult)
    }

    override suspend fun cancelSubscription(
        request: CancelSubscriptionRequest,
        onResult: (CancelSubscriptionResponse?) -> Unit
    ) {
        // Posts to /billing/cancel; use cancelSubscriptionAsync when the caller needs to know why
        // it failed.
        call<CancelSubscriptionRequest, CancelSubscriptionResponse>("/billing/cancel", request, "cancelSubscription", onResult)
    }

    /**
     * Result-returning counterpart to listPlans, reading the body through readCappedResponseBody.
     * A non-2xx status goes to apiErrorForErrorBody, a blank 2xx body becomes Server
     * empty_response, an undecodable 2xx body becomes Server decode_error, and thrown errors are
     * sorted by type in the outer catch chain.
     */
    suspend fun listPlansAsync(request: ListPlansRequest): Result<ListPlansResponse> {
        val name = "listPlans"
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpClient = seldaroClient
            // Unlike in `call`, the URL is built inside the try, so a config failure here ends up
            // in the final Throwable branch as a network_error.
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/plans")
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            // Taken before the body is read, so every error mapping below can carry the HTTP code.
            val status = response.status.value
            // The getOrElse lambda is inline, so this return leaves listPlansAsync with the
            // reader's own failure and skips the status and blank checks.
            val rawBody = readCappedResponseBody(response, TAG, name).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                // For example, a 402 with an error body becomes whatever apiErrorForErrorBody
                // builds from 402 and that text.
                Result.failure(apiErrorForErrorBody(status, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$name: blank response body")
                // isSuccess covers 200 to 299, so a 204 with no body ends up here as
                // Server(empty_response, httpCode = 204).
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            } else {
                // Decoding has its own try so a malformed 2xx body is reported as a server
                // decode_error with its status, not as a network failure from the outer chain.
                try {
                    val decoded = json.decodeFromString<ListPlansResponse>(rawBody)
                    SeldaroLogger.d(TAG, "$name: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Must come before the Exception branch, since CancellationException is an
                    // Exception and would otherwise be reported as decode_error.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                    // For example, a 200 whose body lacks a required field gives Server(code =
                    // decode_error, httpCode = 200) with the serializer's message added.
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                }
            }
        } catch (e: CancellationException) {
            // Must stay first, or the Throwable branch below would swallow cancellation.
            throw e
        } catch (e: ResponseException) {
            // Ktor raises ResponseException when the client validates statuses itself; in that
            // case the isSuccess branch above is never reached and the error is mapped here
            // instead.
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            // Placed ahead of the IOException branch so a timeout, which Ktor raises as an
            // IOException subtype, becomes ApiError.Timeout rather than a generic network error.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            // Transport failures such as refused connections or unresolved hosts end up here.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            // Catch-all for everything else thrown inside the try, including request serialization
            // and config lookup.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same flow and error mapping as listPlansAsync, against /billing/subscription; the four Async
     * methods share no helper, so a change to the flow must be made in each.
     */
    suspend fun retrieveSubscriptionAsync(request: RetrieveSubscriptionRequest): Result<RetrieveSubscriptionResponse> {
        val name = "retrieveSubscription"
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpClient = seldaroClient
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/subscription")
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = response.status.value
            // Same non-local return as in listPlansAsync: a failed body read skips every check
            // below.
            val rawBody = readCappedResponseBody(response, TAG, name).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$name: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            } else {
                try {
                    // The non-null type here means a literal JSON null body fails as decode_error,
                    // whereas the callback form passes it on as null.
                    val decoded = json.decodeFromString<RetrieveSubscriptionResponse>(rawBody)
                    SeldaroLogger.d(TAG, "$name: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same flow against /billing/checkout; calling it again to retry sends a new idempotency key.
     */
    suspend fun createCheckoutSessionAsync(request: CreateCheckoutSessionRequest): Result<CreateCheckoutSessionResponse> {
        val name = "createCheckoutSession"
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpClient = seldaroClient
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/checkout")
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = response.status.value
            // The cap applies only to this read; the callback form reads the full body with
            // bodyAsText.
            val rawBody = readCappedResponseBody(response, TAG, name).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                Result.failure(apiErrorForErrorBody(status, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$name: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            } else {
                try {
                    val decoded = json.decodeFromString<CreateCheckoutSessionResponse>(rawBody)
                    SeldaroLogger.d(TAG, "$name: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                    // The server may have created the session even when its reply fails to decode,
                    // since the failure here comes only from parsing a 2xx body.
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    /**
     * Same flow against /billing/cancel, returning CancelSubscriptionResponse on success.
     */
    suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<CancelSubscriptionResponse> {
        val name = "cancelSubscription"
        val idem = IdempotencyKey.fresh()
        val json = decoder
        return try {
            val httpClient = seldaroClient
            val baseUrl = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/billing/cancel")
            val response = httpClient.post(baseUrl) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = response.status.value
            val rawBody = readCappedResponseBody(response, TAG, name).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                // A rejected cancellation keeps its status and body in the ApiError, so callers
                // can tell it from a transport failure.
                Result.failure(apiErrorForErrorBody(status, rawBody))
            } else if (rawBody.isBlank()) {
                SeldaroLogger.e(TAG, "$name: blank response body")
                Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", httpCode = status))
            } else {
                try {
                    val decoded = json.decodeFromString<CancelSubscriptionResponse>(rawBody)
                    SeldaroLogger.d(TAG, "$name: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", httpCode = status))
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            // Network errors mean the outcome on the server is unknown; the request may or may not
            // have been applied.
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

}
