package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.DeleteMarketingTemplateRequest
import com.seldaro.core.feature.email.network.MarketingTemplateResponse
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

/**
 * Network calls for email marketing templates.
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {

    companion object {
        /**
         * Resolved from Koin on every call, so it fails if no EmailMarketingNetwork is registered.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get<EmailMarketingNetwork>()
    }

    private val json: Json = AppJson.json

    suspend fun deleteTemplateAsync(
        request: DeleteMarketingTemplateRequest
    ): Result<MarketingTemplateResponse> {
        // The key is created once per call, so calling this method again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "EmailMarketingNetwork"
        val operation = "deleteTemplate"
        try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/marketing/", "template/delete")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses also pass their
            // body to apiErrorForErrorBody. A failed read is returned as it is.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with a blank body becomes empty_response rather than a decode
            // exception.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner try keeps decode failures labelled decode_error with the HTTP status;
            // otherwise the outer Throwable catch would report them as network_error.
            return try {
                val decoded = json.decodeFromString(MarketingTemplateResponse.serializer(), body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Cancellation during decoding is rethrown for the same reason, not reported as a
                // decode error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            // Rethrown before the broader handlers so that coroutine cancellation propagates
            // instead of being turned into a failed Result by the Throwable catch.
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }
}
