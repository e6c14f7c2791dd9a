package com.seldaro.commerce.feature.email.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.email.network.EmailSubscribersResponse
import com.seldaro.core.feature.email.network.RetrieveEmailSubscribersRequest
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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * The HTTP client for the marketing-email endpoints.
 *
 * An [IEmailMarketingNetwork] implementation that issues its calls through the shared Ktor client and
 * reads each response with `readCappedResponseBody`. Requests carry a fresh `Idempotency-Key`;
 * failures are returned as [ApiError] values inside the [Result].
 */
class EmailMarketingNetwork : IEmailMarketingNetwork
{
    private val json: Json = AppJson.json

    override suspend fun retrieveSubscribersAsync(request: RetrieveEmailSubscribersRequest): Result<EmailSubscribersResponse>
    {
        // Made once per call, so each call to this method sends a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val logTag = "EmailMarketingNetwork"
        val operation = "retrieveSubscribers"
        return try
        {
            val endPoint: String = SeldaroConfig.shared().getRestApiEndPointFor("/api/email/marketing/", "subscriber/retrieve")
            val response = seldaroClient.post(endPoint){
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body; a failed read returns its own failure as is.
            val text = response.readCappedResponseBody(logTag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess())
            {
                SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }
            // An empty 2xx body gets its own error code rather than failing later as a decode
            // error.
            if (text.isBlank())
            {
                SeldaroLogger.e(logTag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try
            {
                val decoded = json.decodeFromString<EmailSubscribersResponse>(text)
                SeldaroLogger.d(logTag, "$operation: success")
                Result.success(decoded)
            }
            catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            }
            catch (e: Exception) {
                SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        }
        catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        }
        catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(logTag, operation))
        }
        catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        }
        catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        }
        catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }

    companion object {
        fun shared(): EmailMarketingNetwork
        {
            // Ensures the SeldaroKoin object is initialized before the root-scope lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }
}
