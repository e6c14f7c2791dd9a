package com.seldaro.commerce.feature.inventory.restock.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertRequest
import com.seldaro.core.feature.inventory.restock.network.CreateRestockAlertResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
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
import org.koin.mp.KoinPlatform

class RestockAlertNetwork internal constructor() : BaseNetwork(), IRestockAlertNetwork {

    /**
     * Returns every failure as an ApiError inside Result; only cancellation is thrown.
     */
    override suspend fun createAsync(request: CreateRestockAlertRequest): Result<CreateRestockAlertResponse> {
        // A fresh key per call lets the server drop duplicate submissions.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = AppJson.json
        val body = try {
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/inventory/restock/", "create")
            val httpResponse = seldaroClient.post(endpoint) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // The body is read before the status check so that error responses can be turned into
            // an ApiError from their body. A failed read is returned as it is.
            val bodyString = httpResponse.readCappedResponseBody(TAG, "create").getOrElse {
                return Result.failure(it)
            }
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e(TAG, "create: HTTP error (${httpResponse.status.value})")
                return Result.failure(apiErrorForErrorBody(httpResponse.status.value, bodyString))
            }
            // A 2xx with a blank body is reported as empty_response rather than left to fail
            // decoding.
            if (bodyString.isBlank()) {
                SeldaroLogger.e(TAG, "create: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", httpResponse.status.value)
                )
            }

            return try {
                val reply = json.decodeFromString(
                    CreateRestockAlertResponse.serializer(),
                    bodyString,
                )
                SeldaroLogger.d(TAG, "create: success")
                Result.success(reply)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(TAG, "create: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", httpResponse.status.value)
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, TAG, "create"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "create timed out: ${e.message}", e)
            return Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "create I/O error: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network I/O error", e)
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "create failed: ${e.message}", e)
            return Result.failure(
                ApiError.Network("network_error", e.message ?: "Network request failed", e)
            )
        }
    }

    companion object {
        private const val TAG = "RestockAlertNetwork"

        /**
         * The constructor is internal, so callers get the instance from Koin.
         */
        fun shared(): RestockAlertNetwork = KoinPlatform.getKoin().get()
    }
}
