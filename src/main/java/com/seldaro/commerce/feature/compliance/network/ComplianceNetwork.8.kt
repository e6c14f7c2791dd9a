package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.CreateDataDeletionRequest
import com.seldaro.core.feature.compliance.network.CreateDataDeletionResponse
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
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Compliance network client: sends the data-deletion request and maps
 * its outcome to a Result.
 */
class ComplianceNetwork : IComplianceNetwork {
    companion object {
        /** App-wide shared instance, resolved from Koin. */
        fun shared(): ComplianceNetwork = SeldaroKoin.get()
        private const val TAG = "ComplianceNetwork"

    }

    /** Shared decoder; see [AppJson]. */
    private val json: Json = AppJson.json

    /** POST to the compliance CREATE_DATA_DELETION endpoint — mints a fresh `Idempotency-Key`. */
    override suspend fun createDeletionAsync(
        request: CreateDataDeletionRequest,
    ): Result<CreateDataDeletionResponse> {
        // Minted once per call, before the try, so every attempt within this call reuses one key
        // while a second call of this method sends a different one.
        val idempotencyKey = IdempotencyKey.fresh()
        val callSite = "createDeletion"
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
            val bodyResult = readCappedResponseBody(response, TAG, callSite)
            // A failed or over-cap body read is returned unchanged, before the status is looked
            // at, so error responses are also bounded by the cap.
            bodyResult.exceptionOrNull()?.let { return Result.failure(it) }
            val body = bodyResult.getOrThrow()

            // Status is checked before blankness so an error with an empty body still maps through
            // apiErrorForErrorBody rather than "empty_response".
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$callSite: HTTP error ($status)")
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
            // Must stay first: the Throwable catch below would otherwise turn cancellation into a
            // failure Result.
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
}
