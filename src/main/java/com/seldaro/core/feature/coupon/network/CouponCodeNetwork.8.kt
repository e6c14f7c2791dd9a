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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

public class CouponCodeNetwork(private val client: HttpClient) : BaseNetwork(), ICouponCodeNetwork {

    public companion object {
        public fun shared(): CouponCodeNetwork {
            // Touch SeldaroKoin before resolving from the global Koin container.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }

    override suspend fun applyAsync(request: ApplyCouponCodeRequest): Result<CouponCodeUsageResponse> {
        // One key is made per applyAsync call and is sent on this call's single POST. Calling
        // applyAsync again always sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val decoder = getDecoder()
        val method = "apply"
        val source = "CouponCodeNetwork"
        val result: Result<CouponCodeUsageResponse> = try {
            // The attempt label makes each early return the value of this block rather than of
            // applyAsync, so every outcome still reaches failOnErrorEnvelope below.
            run attempt@{
                val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/apply")
                val response = client.post(url) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                    this.method = HttpMethod.Post
                }
                val status = response.status.value
                // The body is read before the status check so that non-2xx bodies can be mapped
                // into an ApiError.
                val bodyString = readCappedResponseBody(response, source, method).getOrElse {
                    return@attempt Result.failure(it)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(source, "$method: HTTP error ($status)")
                    return@attempt Result.failure(apiErrorForErrorBody(status, bodyString))
                }
                // A blank 2xx body becomes empty_response rather than decode_error.
                if (bodyString.isBlank()) {
                    SeldaroLogger.e(source, "$method: blank response body")
                    return@attempt Result.failure(ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status
                    ))
                }
                try {
                    val decoded = decoder.decodeFromString(CouponCodeUsageResponse.serializer(), bodyString)
                    SeldaroLogger.d(source, "$method: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(source, "$method: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status
                    ))
                }
            }
        } catch (e: CancellationException) {
            // Without this, the Throwable catch would turn cancellation into a Network failure.
            throw e
        // One catch per exception family.
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, source, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(source, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(source, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network I/O error",
                cause = e
            ))
        } catch (e: Throwable) {
            // Preserve the original throwable as the Network cause.
            SeldaroLogger.e(source, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network(
                code = "network_error",
                message = e.message ?: "Network request failed",
                cause = e
            ))
        }
        // This runs on every result, including decoded 2xx responses, with status and message read
        // from the response.
        return result.failOnErrorEnvelope(
            source, method, { it.status }, { it.message },
        )
    }
}
