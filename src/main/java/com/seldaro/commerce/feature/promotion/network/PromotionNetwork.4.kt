package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.CreatePromoBannerRequest
import com.seldaro.core.feature.promotion.network.CreatePromoBannerResponse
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
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class PromotionNetwork : IPromotionNetwork {


    companion object {
        /**
         * Resolved from Koin on every call, so a PromotionNetwork must be registered there.
         */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * The shared [Json] comes from [AppJson].
     */
    val json: Json = AppJson.json

    override suspend fun createBannerAsync(request: CreatePromoBannerRequest): Result<CreatePromoBannerResponse> {
        // One key per call, made before the request, so the server can tell a repeated delivery of
        // this request apart from a new banner. Calling this method again sends a new key.
        val idempotencyKey = IdempotencyKey.fresh()
        val json = this.json
        val tag = "PromotionNetwork"
        val operation = "createBanner"
        return try {

            val client = getSeldaroClient()
            val url    = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "CREATE_PROMO_BANNER")

            val response: HttpResponse = client.post(url) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so error bodies can be mapped by
            // apiErrorForErrorBody. A failed read returns that failure as it is.
            val body = readCappedResponseBody(response, tag, operation).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                return Result.failure(apiErrorForErrorBody(status, body))
            }
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$operation: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
            }
            // Decode failures on a 2xx become ApiError.Server with the HTTP status, never a
            // Network error.
            try {
                val decoded = json.decodeFromString<CreatePromoBannerResponse>(body)
                SeldaroLogger.d(tag, "$operation: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, operation))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }


}
