package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusRequest
import com.seldaro.core.feature.commission.network.UpdatePayoutStatusResponse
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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

// Posts the payout status update, reads the reply and maps every failure to a Result.
class CommissionNetwork : ICommissionNetwork {

    val json: Json = AppJson.json

    companion object {
        fun shared(): CommissionNetwork = KoinPlatform.getKoin().get<CommissionNetwork>()
    }

    override suspend fun updatePayoutStatusAsync(
        request: UpdatePayoutStatusRequest
    ): Result<UpdatePayoutStatusResponse> {
        val tag = "CommissionNetwork"
        val op = "updatePayoutStatus"
        // A new key is made on every call, so two calls with the same request carry different
        // keys.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val client = seldaroClient
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/commission/",
                "UPDATE_PAYOUT_STATUS"
            )
            val httpResponse: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = httpResponse.status.value

            // The body is read before the status check so error replies can feed
            // apiErrorForErrorBody; a failed read is returned unchanged.
            val bodyText = httpResponse.readCappedResponseBody(tag, op).getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, bodyText))
            }
            // A 2xx reply with an empty or whitespace-only body counts as failure, keeping the
            // HTTP status.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        "empty_response",
                        "Server returned empty response",
                        status,
                    )
                )
            }

            val decoded: UpdatePayoutStatusResponse =
                try {
                    json.decodeFromString(UpdatePayoutStatusResponse.serializer(), bodyText)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    return Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        )
                    )
                }
            SeldaroLogger.d(tag, "$op: success")
            Result.success(decoded)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    e.message ?: "Network request failed",
                    e
                )
            )
        }
    }
}
