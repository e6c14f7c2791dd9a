package com.seldaro.commerce.feature.whatsapp.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesRequest
import com.seldaro.core.feature.whatsapp.network.RetrieveWhatsAppMessagesResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

public class WhatsBaseNetwork : IWhatsBaseNetwork {

    public val json: Json = AppJson.json

    public companion object {
        /**
         * Resolved from Koin, so a WhatsBaseNetwork must be registered before this is called.
         */
        public fun shared(): WhatsBaseNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun retrieveMessagesAsync(
        request: RetrieveWhatsAppMessagesRequest,
    ): Result<RetrieveWhatsAppMessagesResponse> {
        // One key per call, created outside the try; calling this method again sends a different
        // key.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "WhatsBaseNetwork"
        val op = "retrieveMessages"
        return try {
            val client = getSeldaroClient()
            val urlString = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/whatsapp/",
                "RETRIEVE_MESSAGES",
            )
            val response = client.post {
                method = HttpMethod.Post
                url(urlString)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value
            // The body is read before the status check so that error bodies reach
            // apiErrorForErrorBody; a failed or over-cap read is returned unchanged.
            val responseBody = response.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, responseBody))
            }
            // A blank 2xx body gets its own error code instead of falling through to decode_error.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<RetrieveWhatsAppMessagesResponse>(responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (re: ResponseException) {
            Result.failure(apiErrorForResponseException(re, tag, op))
        } catch (hre: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${hre.message}", hre)
            Result.failure(ApiError.Timeout(message = hre.message ?: "Request timed out", cause = hre))
        } catch (ioe: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${ioe.message}", ioe)
            Result.failure(ApiError.Network("network_error", ioe.message ?: "Network I/O error", ioe))
        } catch (t: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${t.message}", t)
            Result.failure(ApiError.Network("network_error", t.message ?: "Network request failed", t))
        }
    }

}
