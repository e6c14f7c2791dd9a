package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleRequest
import com.seldaro.core.feature.commission.network.UpdateCommissionRuleResponse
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
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Failures come back as Result.failure carrying an ApiError, and only coroutine cancellation is
 * thrown out of updateRuleAsync.
 */
public actual class CommissionNetwork : ICommissionNetwork {

    public val json: Json = AppJson.json

    public actual override suspend fun updateRuleAsync(
        request: UpdateCommissionRuleRequest,
    ): Result<UpdateCommissionRuleResponse> {
        // One idempotency key per updateRuleAsync() call.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val httpResponse = seldaroClient.request(
                SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "UPDATE_COMMISSION_RULE")
            ) {
                method = HttpMethod.Post
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = httpResponse.status.value
            // The body is read before the status check so that an error status can still be mapped
            // from its body, and a failed read returns its own failure at once.
            val body = httpResponse.readCappedResponseBody("CommissionNetwork", "updateRule").getOrElse {
                return Result.failure(it)
            }

            // Non-2xx responses are handled before the blank check, so an error status with an
            // empty body still goes through apiErrorForErrorBody.
            if (!httpResponse.status.isSuccess()) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A 2xx with a blank body is reported as empty_response instead of failing inside the
            // decoder.
            if (body.isBlank()) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: blank response body")
                return Result.failure(
                    ApiError.Server(
                        errorCode = "empty_response",
                        message = "Server returned empty response",
                        httpCode = statusCode,
                    )
                )
            }
            // Cancellation is rethrown here so that it is not reported as a decode_error.
            val item = try {
                json.decodeFromString<UpdateCommissionRuleResponse>(body)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e("CommissionNetwork", "updateRule: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        errorCode = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        httpCode = statusCode,
                    )
                )
            }
            SeldaroLogger.d("CommissionNetwork", "updateRule: success")
            Result.success(item)
        } catch (e: CancellationException) {
            // Let coroutine cancellation propagate.
            throw e
        } catch (e: HttpRequestTimeoutException) {
            // This branch sits ahead of the IOException branch so that a timeout becomes
            // ApiError.Timeout rather than a generic network error.
            SeldaroLogger.e("CommissionNetwork", "updateRule timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException("CommissionNetwork", "updateRule"))
        } catch (e: IOException) {
            SeldaroLogger.e("CommissionNetwork", "updateRule I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // This catch-all turns any other throwable, including Errors, into a network_error
            // failure, so callers get a Result for everything except cancellation.
            SeldaroLogger.e("CommissionNetwork", "updateRule failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    errorCode = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

    public actual companion object {
        public actual fun shared(): CommissionNetwork =
            SeldaroKoin.getKoin().get(clazz = CommissionNetwork::class)
    }
}
