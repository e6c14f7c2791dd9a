package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DeleteDigitalProductRequest
import com.seldaro.core.feature.digital.network.DigitalProductResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody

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

class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {
    val json = AppJson.json

    companion object {
        private const val TAG = "DigitalProductCommerceNetwork"

        /**
         * This throws if no DigitalProductCommerceNetwork is registered in Koin.
         */
        fun shared(): DigitalProductCommerceNetwork =
            KoinPlatform.getKoin().get<DigitalProductCommerceNetwork>()
    }

    override suspend fun deleteAsync(request: DeleteDigitalProductRequest): Result<DigitalProductResponse> {
        // The key is created once per call, outside runCatching, and sent with the single POST
        // below.
        val key = IdempotencyKey.fresh()
        // A return inside this block leaves deleteAsync directly, so those failures skip the
        // onFailure mapping below. Only thrown exceptions reach it.
        return runCatching {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/digital", "/delete")
            val httpResponse: HttpResponse = client.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", key)
                setBody(request)
            }
            val status = httpResponse.status.value
            // The body is read before the status check so error bodies can be mapped too. A failed
            // capped read is returned as is.
            val body = httpResponse.readCappedResponseBody(TAG, "delete").getOrElse { return Result.failure(it) }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "delete: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            // A 2xx with a blank body is reported as empty_response rather than a decode failure.
            if (body.isBlank()) {
                SeldaroLogger.e(TAG, "delete: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            try {
                json.decodeFromString(DigitalProductResponse.serializer(), body).also {
                    SeldaroLogger.d(TAG, "delete: success")
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "delete: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                )
            }
        }.onFailure { err ->
            // Transport failures become ApiError results; cancellation is rethrown.
            when (err) {
                is CancellationException -> throw err
                is ResponseException -> return Result.failure(
                    apiErrorForResponseException(err, TAG, "delete")
                )
                is HttpRequestTimeoutException -> {
                    // This branch must come before IOException, because Ktor's timeout exception
                    // is itself an IOException and would otherwise be reported as a network error.
                    SeldaroLogger.e(TAG, "delete timed out: ${err.message}", err)
                    return Result.failure(
                        ApiError.Timeout(message = err.message ?: "Request timed out", cause = err)
                    )
                }
                is IOException -> {
                    SeldaroLogger.e(TAG, "delete I/O error: ${err.message}", err)
                    return Result.failure(
                        ApiError.Network(code = "network_error", message = err.message ?: "Network I/O error", cause = err)
                    )
                }
                else -> {
                    SeldaroLogger.e(TAG, "delete failed: ${err.message}", err)
                    return Result.failure(
                        ApiError.Network(code = "network_error", message = err.message ?: "Network request failed", cause = err)
                    )
                }
            }
        }
    }
}
