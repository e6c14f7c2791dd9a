package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.CreateEmailCampaignRequest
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/** Email marketing REST client backed by Ktor + kotlinx.serialization. */
class EmailMarketingNetwork : IEmailMarketingNetwork {

    companion object {
        /** Resolves the instance from the root Koin scope. */
        fun shared(): EmailMarketingNetwork {
            // Touches the SeldaroKoin holder before resolving from Koin.
            SeldaroKoin
            return KoinPlatform.getKoin().get<EmailMarketingNetwork>()
        }
    }

    private val json: Json = AppJson.json

    suspend fun createCampaignAsync(request: CreateEmailCampaignRequest): Result<EmailCampaignResponse> {
        // The key is generated once per call, so every call to this method sends a new key. A
        // caller that retries by calling again is not deduplicated by this key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val operation = "createCampaign"
        return try {
            val response: HttpResponse = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "campaign/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. A failed capped read returns its failure from the whole method.
            val body = readCappedResponseBody(response, tag, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with an empty or whitespace-only body is a failure and keeps the HTTP
            // status.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // A 2xx body that cannot be decoded is reported as a server error.
            try {
                val decoded = json.decodeFromString<EmailCampaignResponse>(body)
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

}
