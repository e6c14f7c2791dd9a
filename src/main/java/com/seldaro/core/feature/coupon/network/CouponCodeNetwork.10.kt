package com.seldaro.core.feature.coupon.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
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

import org.koin.mp.KoinPlatform

class CouponCodeNetwork(
    private val client: HttpClient = KoinPlatform.getKoin().get(),
) : BaseNetwork(),
    ICouponCodeNetwork {
    override suspend fun getUsageHistoryAsync(request: GetCouponUsageHistoryRequest): Result<CouponCodeUsageListResponse> {
        // One fresh key per call, so calling again to retry sends a new key rather than repeating
        // the earlier one.
        val idempotencyKey = IdempotencyKey.fresh()
        val json: Json = decoder
        val tag = "CouponCodeNetwork"
        val operation = "getUsageHistory"
        val result: Result<CouponCodeUsageListResponse> = run {
            try {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/usage_history")
                val response: HttpResponse = client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val status = response.status.value
                // A failed body read is passed on as it is.
                val body = readCappedResponseBody(response, tag, operation).getOrElse { return@run Result.failure(it) }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    return@run Result.failure(apiErrorForErrorBody(status, body))
                }
                // A blank 2xx body is reported as "empty_response" rather than being left to fail
                // in the decoder.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    return@run Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                }
                try {
                    val decoded = json.decodeFromString<CouponCodeUsageListResponse>(body)
                    SeldaroLogger.d(tag, "$operation: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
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
        // A decoded 2xx result is still passed through failOnErrorEnvelope, which reads its status
        // and message fields.
        return result.failOnErrorEnvelope(
            "CouponCodeNetwork",
            "getUsageHistory",
            { it.status },
            { it.message },
        )
    }

    companion object {
        fun shared(): CouponCodeNetwork = KoinPlatform.getKoin().get()
    }
}
