package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.MarketingTemplatesResponse
import com.seldaro.core.feature.email.network.RetrieveMarketingTemplatesRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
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

class EmailMarketingNetwork : IEmailMarketingNetwork {
    val json: Json = AppJson.json

    override suspend fun retrieveTemplatesAsync(
        request: RetrieveMarketingTemplatesRequest,
    ): Result<MarketingTemplatesResponse> {
        // One key per call, created outside the try, so every send made within this call carries
        // the same Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "EmailMarketingNetwork"
        val method = "retrieveTemplates"
        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "template/retrieve")
            val response = client.post {
                this.method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // Body is read with a size cap; a failed read is returned as-is.
            val bodyTextResult = readCappedResponseBody(response, tag, method)
            val bodyText = bodyTextResult.getOrElse { return Result.failure(it) }
            // The status is checked only after the body is read, so the error body is available
            // for building the ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$method: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            // A blank 2xx body gets its own error code rather than falling through to a decode
            // failure.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$method: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val parsed = json.decodeFromString<MarketingTemplatesResponse>(bodyText)
                SeldaroLogger.d(tag, "$method: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$method: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {

        fun shared(): EmailMarketingNetwork = KoinPlatform.getKoin().get<EmailMarketingNetwork>()
    }
}
