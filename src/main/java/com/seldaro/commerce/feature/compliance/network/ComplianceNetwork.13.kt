package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.RetrieveConsentRequest
import com.seldaro.core.feature.compliance.network.RetrieveConsentResponse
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class ComplianceNetwork(
) : IComplianceNetwork {
    val json: Json = AppJson.json

    override suspend fun retrieveConsentsAsync(
        request: RetrieveConsentRequest
    ): Result<RetrieveConsentResponse> {
        // One key per call, so a caller that calls again sends a new key and the server sees a new
        // operation.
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
            // On a failed body read the non-local return hands that failure straight back,
            // skipping the status handling.
            val body   = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            when {
                response.status.isSuccess() -> {
                    // A blank 2xx body is reported as a server error with the real status instead
                    // of a decode failure.
                    if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$op: blank response body")
                        return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                    }
                    try {
                        val decoded = json.decodeFromString<RetrieveConsentResponse>(body)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
                    }
                }
                else -> {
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
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        fun shared(): ComplianceNetwork {
            // Resolved from Koin on every call; throws if Koin is not started or this type is not
            // registered.
            return KoinPlatform.getKoin().get()
        }
    }
}
