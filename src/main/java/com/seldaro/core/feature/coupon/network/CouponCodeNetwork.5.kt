package com.seldaro.core.feature.coupon.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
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
import org.koin.mp.KoinPlatform

public class CouponCodeNetwork(
    private val client: HttpClient
) : BaseNetwork(), ICouponCodeNetwork {

    public companion object {

        public fun shared(): CouponCodeNetwork {
            // Touch the DI holder before resolving from the root scope.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun updateAsync(request: UpdateCouponCodeRequest): Result<CouponCodeResponse> {
        // One key is made per call and sent on every attempt of this request, so a new call to
        // updateAsync never reuses an earlier key.
        val idem = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val label = "update"
        val logTag = "CouponCodeNetwork"
        val result: Result<CouponCodeResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/update")
            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idem)
                setBody(request)
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, logTag, label)
            val bodyFailure = bodyResult.exceptionOrNull()
            // A failed body read wins over the HTTP status, even on a 2xx.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so an error status with an empty body still
                // maps through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$label: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(logTag, "$label: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = decoder.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(logTag, "$label: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(logTag, "$label: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, label))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$label timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$label I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$label failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A decoded success can still become a failure, based on its status and message.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "update", { it.status }, { it.message })
    }
}
