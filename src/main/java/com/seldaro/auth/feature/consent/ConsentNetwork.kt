/*
 * Sends consent grant, revoke and retrieve calls to the compliance endpoint as JSON POSTs and
 * turns every outcome into a Kotlin Result. Each of the three suspend methods follows the same
 * path: it builds the URL from one shared path plus an operation key, posts a request stamped with
 * the configured appId, reads the capped body, then checks the status, checks for a blank body and
 * decodes. Failures become ApiError values instead of being thrown, except coroutine cancellation,
 * which is rethrown. The instance is resolved from Koin and keeps no state of its own between
 * calls beyond the inherited decoder.
 */
package com.seldaro.auth.feature.consent

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.model.ConsentType
import com.seldaro.core.feature.compliance.network.GrantConsentRequest
import com.seldaro.core.feature.compliance.network.GrantConsentResponse
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
import com.seldaro.core.feature.compliance.network.RevokeConsentRequest
import com.seldaro.core.feature.compliance.network.RevokeConsentResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.SeldaroClientConfig
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString

/**
 * Consent HTTP transport over the shared Ktor client `seldaroClient`.
 */
class ConsentNetwork : BaseNetwork() {

    /** Dependency-injection entry point; resolves the shared instance from Koin. */
    companion object {
        /**
         * Needs ConsentNetwork to be registered in the Koin graph before it is called; otherwise
         * the Koin lookup cannot supply an instance.
         */
        fun shared(): ConsentNetwork = SeldaroKoin.get<ConsentNetwork>()

        /**
         * Used as the log tag and passed to the shared response helpers so their logs carry the
         * same tag.
         */
        private const val TAG = "ConsentNetwork"
    }

    /**
     * POST `/api/compliance/` (GRANT_CONSENT) — records a grant.
     * Sends `appId` + `consentType` (the `ConsentType.value`) + `source`.
     */
    suspend fun grantConsentAsync(consentType: ConsentType, source: String = ""): Result<GrantConsentResponse> {
        // The decoder inherited from BaseNetwork is read once per call; the op string labels every
        // log line and helper call for this request.
        val json = decoder
        val op = "grantConsent"
        return try {
            // All three methods post to the same "/api/compliance/" path, and only the operation
            // key ("GRANT_CONSENT" here) picks the server action.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "GRANT_CONSENT"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(
                    GrantConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType.value,
                        source = source,
                    ),
                )
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can still be turned
            // into an ApiError from their content. getOrElse with return exits the whole function
            // early when the capped read fails.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            // isSuccess covers 200..299. For example, a 404 skips decoding and goes to
            // apiErrorForErrorBody(404, body).
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with an empty or whitespace-only body, such as a 204, fails here with the
            // status attached instead of reaching the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // This inner try keeps decode errors apart from transport errors, so a malformed 2xx
            // body becomes "decode_error" carrying the real status rather than a network error.
            try {
                val decoded = json.decodeFromString<GrantConsentResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            // Message, code and logging for this case are all delegated to
            // apiErrorForResponseException, which is why nothing is logged here.
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            // When the exception has no message, the fixed text "Request timed out" is used
            // instead.
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * POST `/api/compliance/` (REVOKE_CONSENT) — revokes a grant.
     */
    suspend fun revokeConsentAsync(consentType: ConsentType, source: String = ""): Result<RevokeConsentResponse> {
        val json = decoder
        val op = "revokeConsent"
        return try {
            // The request is identical to the grant request apart from the "REVOKE_CONSENT" key
            // and the request type.
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "REVOKE_CONSENT"),
            ) {
                contentType(ContentType.Application.Json)
                setBody(
                    RevokeConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType.value,
                        source = source,
                    ),
                )
            }
            val status = response.status.value
            // As in grant, a failed capped read returns its own failure directly from this
            // function.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures are reported with the HTTP status of the 2xx response that carried
            // the bad body.
            try {
                val decoded = json.decodeFromString<RevokeConsentResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    /**
     * POST `/api/compliance/` (RETRIEVE_CONSENT) — fetches the
     * caller's consent records, optionally filtered by type, paged.
     * Defaults: first page, 50 per page.
     */
    suspend fun retrieveConsentsAsync(
        consentType: ConsentType? = null,
        page: Int = 1,
        limit: Int = 50,
    ): Result<RetrieveConsentResponse> {
        // Unlike the other two methods, this one sends paging fields and no source.
        val op = "retrieveConsents"
        val json = decoder
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/compliance/", "RETRIEVE_CONSENT"),
            ) {
                contentType(ContentType.Application.Json)
                // A null consentType is sent as an empty string, not left out, so the request
                // always has the field.
                setBody(
                    RetrieveConsentRequest(
                        appId = SeldaroClientConfig.appId,
                        consentType = consentType?.value.orEmpty(),
                        page = page,
                        limit = limit,
                    ),
                )
            }
            val status = response.status.value
            // The same capped read is used here; a large page of records is still subject to
            // whatever cap readCappedResponseBody applies.
            val body = readCappedResponseBody(response, TAG, op).getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                // Success is only logged after RetrieveConsentResponse decodes in full. A partly
                // valid body is reported as "decode_error".
                val decoded = json.decodeFromString<RetrieveConsentResponse>(body)
                SeldaroLogger.d(TAG, "$op: success")
                Result.success(decoded)
            } catch (c: CancellationException) {
                throw c
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (c: CancellationException) {
            throw c
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            // This is the final fallback, and it keeps the method from throwing anything except
            // cancellation.
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
