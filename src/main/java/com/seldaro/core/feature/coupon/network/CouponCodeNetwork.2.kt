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

import org.koin.mp.KoinPlatform

class CouponCodeNetwork(private val client: HttpClient) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        /**
         * Resolves the instance from Koin on every call, so CouponCodeNetwork must already be
         * registered there.
         */
        fun shared(): CouponCodeNetwork {
            return KoinPlatform.getKoin().get<CouponCodeNetwork>()
        }
    }

    override suspend fun createAsync(
        request: CreateCouponCodeRequest
    ): Result<CouponCodeResponse> {
        // One key per createAsync call; calling createAsync again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder
        val tag = "CouponCodeNetwork"
        val operation = "create"
        val result: Result<CouponCodeResponse> = try {
            val response = client.post(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/create")
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // A failed capped read is returned as is, before the status is checked, so it wins
            // even over an HTTP error status.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx reply with an empty body still
                // goes through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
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
        // A 2xx response can still carry an error envelope; turn it into a failure.
        return failOnErrorEnvelope(
            result,
            "CouponCodeNetwork",
            "create",
            { it.status },
            { it.message }
        )
    }

}
