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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class CouponCodeNetwork(private val client: HttpClient) : BaseNetwork(), ICouponCodeNetwork {
    companion object {
        /**
         * The shared instance, resolved from Koin.
         */
        fun shared(): CouponCodeNetwork = KoinPlatform.getKoin().get()
    }


    /**
     * Posts the request and maps every outcome to a Result: HTTP, decode, timeout and I/O failures
     * become ApiError values instead of throwing; only cancellation propagates.
     */
    override suspend fun retrieveAllAsync(request: RetrieveAllCouponCodesRequest): Result<CouponCodeListResponse> {
        // One fresh key per call, so each call is a new Idempotency-Key to the server.
        val key = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val tag = "CouponCodeNetwork"
        val endpoint = "retrieveAll"
        val result: Result<CouponCodeListResponse> = try {
            val response: HttpResponse =
                client.post(SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/retrieve_all")) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }
            val status = response.status.value
            // A capped-read failure is returned as is, before the status is looked at.
            val bodyResult = readCappedResponseBody(response, tag, endpoint)
            val readError = bodyResult.exceptionOrNull()
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so an error status with an empty body still
                // maps through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$endpoint: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$endpoint: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    // A 2xx body that does not decode is reported as a server error.
                    try {
                        val decoded = decoder.decodeFromString(CouponCodeListResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$endpoint: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$endpoint: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, endpoint))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$endpoint timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$endpoint I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$endpoint failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Even a decoded 2xx result goes through the envelope check on its status and message
        // fields.
        return result.failOnErrorEnvelope("CouponCodeNetwork", "retrieveAll", { it.status }, { it.message })
    }

}
