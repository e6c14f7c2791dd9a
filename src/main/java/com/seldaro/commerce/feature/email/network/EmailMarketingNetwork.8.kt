package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailCampaignResponse
import com.seldaro.core.feature.email.network.SendEmailCampaignRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.HttpRequestBuilder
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

internal class EmailMarketingNetwork : IEmailMarketingNetwork {

    private val json: Json = AppJson.json
    override suspend fun sendCampaignAsync(request: SendEmailCampaignRequest): Result<EmailCampaignResponse> {
        // Made once per call, before the try, so the header carries one key for this request. A
        // caller that calls again gets a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val operation = "sendCampaign"
        return try {
            val endPoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/email/marketing/", "campaign/send")
            val builder = HttpRequestBuilder().apply {
                method = HttpMethod.Post
                url(endPoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val response = seldaroClient.post(builder)
            val status = response.status.value
            // Read before the status check so that error bodies also reach apiErrorForErrorBody.
            val body = readCappedResponseBody(response, LOG_TAG, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is a failure, not a decode attempt, and it keeps the HTTP
            // status.
            if (body.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            try {
                val decoded = json.decodeFromString(EmailCampaignResponse.serializer(), body)
                SeldaroLogger.d(LOG_TAG, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        /**
         * Looked up from Koin on every call, not cached here.
         */
        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get()
        private const val LOG_TAG = "EmailMarketingNetwork"
    }
}
