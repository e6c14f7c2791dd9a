package com.seldaro.commerce.feature.compliance.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.compliance.network.RetrieveDataExportRequest
import com.seldaro.core.feature.compliance.network.RetrieveDataExportResponse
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
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class ComplianceNetwork : IComplianceNetwork {
    val json: Json = AppJson.json

    companion object {
        fun shared(): ComplianceNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieveExportsAsync(
        request: RetrieveDataExportRequest
    ): Result<RetrieveDataExportResponse> {
        // A new key is made on every call, so two calls are never treated as the same request,
        // even with identical payloads.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val serviceName = "ComplianceNetwork"
        val operation = "retrieveExports"
        return try {
            val endpoint = SeldaroConfig.shared()
                .getRestApiEndPointFor("/api/compliance/", "RETRIEVE_DATA_EXPORT")
            val response = getSeldaroClient().post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body. If the read fails, the function returns that failure at once.
            val body = readCappedResponseBody(response, serviceName, operation)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(serviceName, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx response with an empty body is reported as "empty_response" rather than being
            // passed to the decoder.
            if (body.isBlank()) {
                SeldaroLogger.e(serviceName, "$operation: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", status)
                )
            }
            // This inner catch labels decode errors as a Server "decode_error" with the status.
            // Without it, the outer Throwable catch would report them as "network_error".
            try {
                val decoded = json.decodeFromString<RetrieveDataExportResponse>(body)
                SeldaroLogger.d(serviceName, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(serviceName, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, serviceName, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(serviceName, "$operation timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(serviceName, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(serviceName, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
