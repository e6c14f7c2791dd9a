package com.seldaro.core.feature.coupon.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.IdempotencyKey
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
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class CouponCodeNetwork(private val client: HttpClient) : BaseNetwork(), ICouponCodeNetwork {

    /**
     * Single transport implementation for the `retrieve` operation.
     * Executes the HTTP request, decodes the response, and maps
     * failures to [ApiError]; cancellation is rethrown.
     */
    override suspend fun retrieveAsync(
        params: RetrieveCouponCodeRequest?
    ): Result<CouponCodeResponse> {
        // Created once per call and outside the try, so two calls with equal params send different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = decoder

        val result: Result<CouponCodeResponse> = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/coupon", "/retrieve"
            )

            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(params)
            }
            val status = response.status.value

            val bodyResult = readCappedResponseBody(response, LOG_TAG, "retrieve")
            val bodyFailure = bodyResult.exceptionOrNull()
            // A failed body read wins over the status check, so even a non-2xx response reports
            // the read failure.
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so an empty error body still goes through
                // the error-body mapping, not "empty_response".
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(LOG_TAG, "retrieve: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    // isBlank treats both "" and whitespace-only bodies as empty.
                    body.isBlank() -> {
                        SeldaroLogger.e(LOG_TAG, "retrieve: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        val decoded = json.decodeFromString(CouponCodeResponse.serializer(), body)
                        SeldaroLogger.d(LOG_TAG, "retrieve: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOG_TAG, "retrieve: 2xx body failed to decode: ${e.message}", e)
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
            // Coroutine cancellation is caught ahead of the broad handlers below and rethrown, so
            // a cancelled call propagates instead of becoming an ApiError.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, "retrieve"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "retrieve timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "retrieve I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "retrieve failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // Applied to every mapped result, taking status and message from the decoded body.
        return failOnErrorEnvelope(result, LOG_TAG, "retrieve", { it.status }, { it.message })
    }

    companion object {
        private const val LOG_TAG: String = "CouponCodeNetwork"

        fun shared(): CouponCodeNetwork {
            // Touching the Koin holder makes sure it is initialised before the lookup.
            SeldaroKoin
            return KoinPlatform.getKoin().get()
        }
    }
}
