package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.CancelEmailCampaignRequest
import com.seldaro.core.feature.email.network.EmailCampaignResponse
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
import kotlinx.serialization.decodeFromString

/**
 * Email marketing network: holds the shared instance lookup and the call that
 * cancels an email campaign and maps its outcome to a result.
 */
class EmailMarketingNetwork : IEmailMarketingNetwork {

    private val json: Json = AppJson.json

    override suspend fun cancelCampaignAsync(
        request: CancelEmailCampaignRequest,
    ): Result<EmailCampaignResponse> {
        // A new key for every call, so calling this again sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = TAG
        val operation = "cancelCampaign"
        try {
            val response: HttpResponse = seldaroClient.post {
                method = HttpMethod.Post
                url(SeldaroConfig.shared().getRestApiEndPointFor(BASE_PATH, "campaign/cancel"))
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once and carried into every error built below.
            val status = response.status.value
            // The body is read with a size cap; a failed read is returned as is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }
            // Checked only after the body is read so the error body reaches apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body fails here instead of being handed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                val decoded = json.decodeFromString<EmailCampaignResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                return Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        private const val TAG = "EmailMarketingNetwork"
        private const val BASE_PATH: String = "/api/email/marketing/"

        fun shared(): EmailMarketingNetwork = SeldaroKoin.get()
    }
}
