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

/**
 * REST client for the coupon code endpoints.
 */
class CouponCodeNetwork(
    private val client: HttpClient,
) : BaseNetwork(), ICouponCodeNetwork {

    companion object {
        /**
         * Returns the process-wide singleton, resolved from the Koin root scope.
         */
        fun shared(): CouponCodeNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun deleteAsync(
        request: DeleteCouponCodeRequest?,
    ): Result<CouponCodeStatusResponse> {
        val tag = "CouponCodeNetwork"
        // Mint a single Idempotency-Key per call.
        val idempotencyKey = com.seldaro.core.network.IdempotencyKey.fresh()
        val json = decoder
        val result: Result<CouponCodeStatusResponse> = try {
            run {
                val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/coupon", "/delete")
                val response: HttpResponse = client.post(endpoint) {
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", idempotencyKey)
                    setBody(request)
                }
                val statusCode = response.status.value
                // The body is read before the status check so that error responses can also be
                // handed to apiErrorForErrorBody. If reading fails, that failure is returned as it
                // is.
                val body = response.readCappedResponseBody(tag, "delete").getOrElse {
                    return@run Result.failure(it)
                }

                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "delete: HTTP error ($statusCode)")
                    return@run Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // A 2xx response with a blank body becomes an "empty_response" server error that
                // keeps the HTTP status. It is not passed to the decoder.
                if (body.isBlank()) {
                    SeldaroLogger.e(tag, "delete: blank response body")
                    return@run Result.failure(
                        ApiError.Server(
                            "empty_response",
                            "Server returned empty response",
                            statusCode,
                        ),
                    )
                }
                // Decoding has its own try so that a malformed 2xx body is reported as a
                // "decode_error" server error with the status code. Otherwise the outer catch-all
                // would report it as a network error.
                try {
                    val parsed = json.decodeFromString(CouponCodeStatusResponse.serializer(), body)
                    SeldaroLogger.d(tag, "delete: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "delete: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            statusCode,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, "delete"))
        } catch (e: HttpRequestTimeoutException) {
            // Ktor's timeout exception is an IOException. This catch must stay above the
            // IOException one so that timeouts map to ApiError.Timeout and not to
            // ApiError.Network.
            SeldaroLogger.e(tag, "delete timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "delete I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "delete failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return failOnErrorEnvelope(result, "CouponCodeNetwork", "delete", { it.status }, { it.message })
    }

}
