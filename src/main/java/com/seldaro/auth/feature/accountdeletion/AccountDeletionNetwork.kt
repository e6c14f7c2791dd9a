/*
 * Sends the three data-deletion calls (create, retrieve, cancel) as JSON POSTs over the shared
 * client and turns every outcome into a Result. Each method follows the same path: build the
 * endpoint URL, post a request body, read the capped body text, check the status, reject a blank
 * body, then decode the typed response. Any non-2xx status, blank body, decode problem, Ktor
 * response exception, timeout, I/O error or other throwable becomes a Result.failure holding an
 * ApiError. Coroutine cancellation is the only case that leaves a method as an exception. All
 * methods share the one TAG for logging.
 */
package com.seldaro.auth.feature.accountdeletion

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.CancelDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CancelDataDeletionResponse
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataDeletionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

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

import org.koin.mp.KoinPlatform

/**
 * REST client for data-deletion (account-deletion) operations.
 *
 * The request URLs are built with [SeldaroConfig.shared().getRestApiEndPointFor]
 * using the `/api/compliance/` base plus the `CREATE_DATA_DELETION` /
 * `RETRIEVE_DATA_DELETION` / `CANCEL_DATA_DELETION` paths. This class adds
 * `Idempotency-Key` on create only.
 *
 * HTTP and transport failures are caught and surfaced as
 * `Result.failure(ApiError.*)` via the shared `apiErrorForResponseException` /
 * `apiErrorForErrorBody` helpers; coroutine cancellation is rethrown. Failures
 * are logged via `SeldaroLogger`.
 */
public class AccountDeletionNetwork : BaseNetwork() {

    /**
     * Request deletion of an account. Each call sends a fresh [IdempotencyKey].
     */
    public suspend fun createAsync(reason: String): Result<CreateDataDeletionResponse> {
        // The key is made once, before the try, so it covers the single request of this call; a
        // second createAsync call produces a different key.
        val idempotencyKey: String = IdempotencyKey.fresh()
        try {
            // The appId comes from the shared client configuration rather than a parameter, so
            // callers pass only the reason text.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CREATE_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                // Only create sends this header; retrieve and cancel post without it.
                header("Idempotency-Key", idempotencyKey)
                setBody(
                    CreateDataDeletionRequest(
                        appId = SeldaroClientConfig.appId,
                        reason = reason,
                    ),
                )
            }
            val httpStatus: Int = response.status.value
            // The body is read before the status check so that an error response's text is
            // available to apiErrorForErrorBody. If the capped read fails, getOrElse returns that
            // failure straight out of createAsync, because the lambda is inline and its return is
            // non-local.
            val bodyText = response.readCappedResponseBody(TAG, "create").getOrElse { return Result.failure(it) }
            // A non-2xx status is mapped from the body text, not from a thrown exception. For
            // example, a 409 with a JSON error body becomes whatever ApiError apiErrorForErrorBody
            // builds for 409 and that text.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }
            // A 2xx reply with an empty or whitespace-only body fails here instead of in the
            // decoder. For example, a 204 returns ApiError.Server("empty_response", …, 204).
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            // Only decoding is guarded by this inner try. A malformed 2xx body becomes a
            // "decode_error" Server error that keeps the real status, instead of falling through
            // to the outer Network mapping.
            return try {
                val parsed = decoder.decodeFromString<CreateDataDeletionResponse>(bodyText)
                SeldaroLogger.d(TAG, "create: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Retrieves a page of data-deletion requests. */
    public suspend fun retrieveAsync(page: Int = 1, limit: Int = 20): Result<RetrieveDataDeletionResponse> {
        // page and limit are sent unchanged, with no range check; with no arguments the body
        // carries page 1 and limit 20.
        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                setBody(
                    RetrieveDataDeletionRequest(
                        page = page,
                        limit = limit,
                    ),
                )
            }
            val httpStatus: Int = response.status.value
            // Same early-return pattern as create: a failed capped read ends retrieveAsync with
            // that failure before the status is examined.
            val bodyText = response.readCappedResponseBody(TAG, "retrieve").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "retrieve: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }
            // A paged listing with a blank 2xx body is still treated as a server error, not as an
            // empty page.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "retrieve: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            return try {
                val parsed = decoder.decodeFromString<RetrieveDataDeletionResponse>(bodyText)
                SeldaroLogger.d(TAG, "retrieve: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "retrieve timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "retrieve I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "retrieve failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /** Cancels the data-deletion request with the given [id]. */
    public suspend fun cancelAsync(id: String): Result<CancelDataDeletionResponse> {
        // Cancel has no idempotency header and sends only the id, so the meaning of an unknown or
        // already-cancelled id comes entirely from the server's status and body.
        try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "CANCEL_DATA_DELETION")
            ) {
                contentType(ContentType.Application.Json)
                setBody(CancelDataDeletionRequest(id = id))
            }
            val httpStatus: Int = response.status.value
            // A failed body read returns early from cancelAsync, exactly as in the other two
            // methods.
            val bodyText = response.readCappedResponseBody(TAG, "cancel").getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "cancel: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }
            if (bodyText.isBlank()) {
                SeldaroLogger.e(TAG, "cancel: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", httpStatus))
            }
            return try {
                val parsed = decoder.decodeFromString<CancelDataDeletionResponse>(bodyText)
                SeldaroLogger.d(TAG, "cancel: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "cancel: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpStatus))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "cancel"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "cancel timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "cancel I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "cancel failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * The companion object holds the log tag and a lookup for the instance that the Koin container
     * provides.
     */
    public companion object {
        /**
         * The tag is passed to readCappedResponseBody and apiErrorForResponseException as well, so
         * their log lines share it.
         */
        private const val TAG: String = "AccountDeletionNetwork"

        /**
         * This resolves from the global Koin instance on every call. Koin must already be started
         * with an AccountDeletionNetwork definition, or get throws instead of returning.
         */
        public fun shared(): AccountDeletionNetwork = KoinPlatform.getKoin().get<AccountDeletionNetwork>()
    }
}
