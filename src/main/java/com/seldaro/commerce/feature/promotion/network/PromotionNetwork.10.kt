package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.RetrievePopupPromotionResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

import org.koin.mp.KoinPlatform

class PromotionNetwork : IPromotionNetwork {

    val json: Json = AppJson.json

    override suspend fun retrievePopupsAsync(
        request: RetrievePopupPromotionRequest
    ): Result<RetrievePopupPromotionResponse> {
        // One key per call, sent with the single POST below; a new call to this method always gets
        // a different key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "PromotionNetwork"
        val op = "retrievePopups"
        try {
            val client = seldaroClient

            val configValue = SeldaroConfig.shared().getRestApiEndPointFor(
                "/api/promotion/",
                "RETRIEVE_POPUP_PROMOTIONS"
            )

            val resp = client.post {
                method = HttpMethod.Post
                url(configValue)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = resp.status.value
            val body = readCappedResponseBody(resp, tag, op)
            // A failed or over-cap body read returns here, before the status check, so that
            // failure is reported instead of the HTTP status.
            body.exceptionOrNull()?.let { return Result.failure(it) }
            val text = body.getOrThrow()

            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, text))
            }

            // A 2xx with a blank body gets its own empty_response error instead of falling through
            // to a decode_error.
            if (text.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(code = "empty_response", message = "Server returned empty response", httpStatus = status),
                )
            }

            return try {
                val decoded = json.decodeFromString(RetrievePopupPromotionResponse.serializer(), text)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${t.message}", t)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${t.message}",
                        httpStatus = status,
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            return Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            return Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            return Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
    companion object {
        /**
         * Resolves from Koin, so PromotionNetwork must be registered there first.
         */
        fun shared(): PromotionNetwork {
            return KoinPlatform.getKoin().get<PromotionNetwork>()
        }
    }
}
