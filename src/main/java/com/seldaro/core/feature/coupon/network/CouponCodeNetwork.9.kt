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
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class CouponCodeNetwork(private val client: HttpClient) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        fun shared(): CouponCodeNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun checkUsageAsync(request: CheckCouponUsageRequest): Result<CouponCodeUsageListResponse> {
        // Wrapped in run so the early exits above can use return@run.
        suspend fun call(): Result<CouponCodeUsageListResponse> = run {
            val methodName = "checkUsage"
            val typeName = "CouponCodeNetwork"
            // A new key is made on every call() invocation.
            val idemKey = IdempotencyKey.fresh()
            val json = getDecoder()
            try {
                val apiEndpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/check_usage")
                val response = client.post(apiEndpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idemKey)
                    setBody(request)
                    method = HttpMethod.Post
                }
                val statusCode = response.status.value
                val capped = response.readCappedResponseBody(typeName, methodName)
                // A failed or over-cap body read is returned as-is, before the status code is
                // looked at.
                capped.onFailure { return@run Result.failure(it) }
                val body = capped.getOrThrow()
                if (response.status.isSuccess()) {
                    // A blank 2xx body is a failure here, never an empty result.
                    if (body.isBlank()) {
                        SeldaroLogger.e(typeName, "$methodName: blank response body")
                        return@run Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode))
                    }
                    try {
                        val res = json.decodeFromString<CouponCodeUsageListResponse>(body)
                        SeldaroLogger.d(typeName, "$methodName: success")
                        Result.success(res)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        SeldaroLogger.e(
                            typeName,
                            "$methodName: 2xx body failed to decode: ${error.message}",
                            error,
                        )
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                message = "Response could not be decoded: ${error.message}",
                                statusCode = statusCode,
                            )
                        )
                    }
                } else {
                    SeldaroLogger.e(typeName, "$methodName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(e.apiErrorForResponseException(typeName, methodName))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(typeName, "$methodName timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(typeName, "$methodName I/O error: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
            } catch (e: Throwable) {
                SeldaroLogger.e(typeName, "$methodName failed: ${e.message}", e)
                Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
            }
        }
        // A decoded 2xx response still passes through failOnErrorEnvelope, which reads its status
        // and message, so an error envelope inside a success body can still end as a failure.
        return call().failOnErrorEnvelope(
            "CouponCodeNetwork",
            "checkUsage",
            { it.status },
            { it.message },
        )
    }
}
