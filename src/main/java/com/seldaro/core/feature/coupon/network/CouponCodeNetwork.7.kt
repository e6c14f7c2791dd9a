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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

/**
 * `CouponCodeNetwork` — concrete default implementation of `ICouponCodeNetwork` for
 * `POST /api/coupon/validate`.
 *
 * The validate call carries an `Idempotency-Key` header.
 */
class CouponCodeNetwork(
    private val client: HttpClient,
) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        /**
         * Shared instance resolved from the global Koin graph.
         */
        fun shared(): CouponCodeNetwork = KoinPlatform.getKoin().get<CouponCodeNetwork>()
    }

    override suspend fun validateAsync(
        request: ValidateCouponCodeRequest?
    ): Result<CouponCodeValidationResponse> {
        // A new key is made on every call, so calling validateAsync again sends a different
        // Idempotency-Key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "CouponCodeNetwork"
        val op = "validate"
        val result: Result<CouponCodeValidationResponse> = try {
            val response = client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/validate")) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error responses can be mapped from their
            // body. A failed read takes precedence over any status.
            val bodyResult = readCappedResponseBody(response, tag, op)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val bodyText = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, bodyText))
                } else if (bodyText.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<CouponCodeValidationResponse>(bodyText)
                        SeldaroLogger.d(tag, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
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
        // Decoded successes still pass through failOnErrorEnvelope, which is given the response's
        // status and message.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "validate", { it.status }, { it.message })
    }
}
