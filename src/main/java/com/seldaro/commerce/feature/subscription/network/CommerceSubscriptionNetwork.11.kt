package com.seldaro.commerce.feature.subscription.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.subscription.network.CancelSubscriptionRequest
import com.seldaro.core.feature.subscription.network.SubscriptionResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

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

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

internal class CommerceSubscriptionNetwork : ICommerceSubscriptionNetwork {

    private val json: Json = AppJson.json

    companion object {
        fun shared(): CommerceSubscriptionNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun cancelSubscriptionAsync(request: CancelSubscriptionRequest): Result<SubscriptionResponse> {
        // One key per call, so a caller repeating this call gets a new key, while anything
        // resending this same request carries the same key and the server can treat it as one
        // cancel.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "CommerceSubscriptionNetwork"
        val op = "cancelSubscription"
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/subscription/",
                    "CANCEL"
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }.let { httpResponse ->
                val status = httpResponse.status
                // Body is read with a size cap; a failed read is returned as-is
                val text = readCappedResponseBody(httpResponse, tag, op).getOrElse {
                    // Non-local return leaves the whole function with the read failure, skipping
                    // the status check and the success log.
                    return Result.failure(it)
                }

                // The body is read before the status check so the error body can go to
                // apiErrorForErrorBody.
                if (!status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error (${status.value})")
                    return Result.failure(apiErrorForErrorBody(status.value, text))
                }
                // A blank 2xx body is reported as empty_response rather than reaching the decoder
                // as a decode_error.
                if (text.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = status.value
                        )
                    )
                }
                try {
                    return@let json.decodeFromString<SubscriptionResponse>(text)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = status.value
                        )
                    )
                }
            }

            SeldaroLogger.d(tag, "$op: success")
            Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", underlying = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", underlying = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", underlying = e))
        }
    }
}
