package com.seldaro.commerce.feature.promotion.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionRequest
import com.seldaro.core.feature.promotion.network.DeletePopupPromotionResponse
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
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

/**
 * Sends promotion calls and maps every outcome to a Result; failures carry an ApiError, except
 * cancellation, which is rethrown.
 */
class PromotionNetwork : IPromotionNetwork {

    val json: Json = AppJson.json

    override suspend fun deletePopupAsync(request: DeletePopupPromotionRequest): Result<DeletePopupPromotionResponse> {
        // A fresh Idempotency-Key for this call.
        val idempotencyKey = IdempotencyKey.fresh()
        val tag = "PromotionNetwork"
        val op = "deletePopup"

        return try {
            val client = getSeldaroClient()
            val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("/api/promotion/", "DELETE_POPUP_PROMOTION")
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val httpStatus = response.status.value
            // Reads the body with a size cap; a failed read is returned as the result.
            val bodyText = readCappedResponseBody(response, tag, op).getOrElse {
                // getOrElse is inline, so this returns from deletePopupAsync and skips the status
                // checks.
                return Result.failure(it)
            }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                return Result.failure(apiErrorForErrorBody(httpStatus, bodyText))
            }

            // A blank 2xx body gets its own empty_response code rather than being treated as a
            // decode failure.
            if (bodyText.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpStatus = httpStatus
                    )
                )
            }

            // Decoding has its own try so a malformed 2xx body becomes decode_error carrying the
            // HTTP status, instead of falling through to the outer Throwable branch as
            // network_error.
            try {
                val decoded = json.decodeFromString<DeletePopupPromotionResponse>(bodyText)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpStatus = httpStatus
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e
                )
            )
        }
    }

    companion object {
        /**
         * Resolved through Koin, so a PromotionNetwork binding must be registered before this is
         * called, or Koin throws.
         */
        fun shared(): PromotionNetwork = KoinPlatform.getKoin().get<PromotionNetwork>()
    }
}
