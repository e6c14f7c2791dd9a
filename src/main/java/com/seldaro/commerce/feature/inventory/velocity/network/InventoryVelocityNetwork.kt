/*
 * Fetches the inventory velocity report for one business with a GET request carrying a businessId
 * query parameter, then decodes the JSON body. Both entry points build the same endpoint and
 * parameter but report failure differently. retrieve hands the callback null for any problem.
 * retrieveAsync returns a Result whose failures are ApiError values that tell apart HTTP errors,
 * empty bodies, decode errors, timeouts and I/O errors. Both rethrow cancellation instead of
 * reporting it, and shared obtains the instance from Koin, so it must be registered there first.
 */
package com.seldaro.commerce.feature.inventory.velocity.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityRequest
import com.seldaro.core.feature.inventory.velocity.network.RetrieveInventoryVelocityResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

/**
 * Retrieves the inventory velocity report for a business.
 */
internal class InventoryVelocityNetwork : BaseNetwork(), IInventoryVelocityNetwork {

    /**
     * Decoder for retrieveAsync only; retrieve decodes with decoder instead.
     */
    val json = AppJson.json

    override suspend fun retrieve(
        request: RetrieveInventoryVelocityRequest,
        onResult: (RetrieveInventoryVelocityResponse?) -> Unit
    ) {
        // The endpoint is resolved outside the try, so a failure here is not reported through onResult.
        val endPoint = SeldaroConfig.shared().getRestApiEndPointFor(
            api = "/api/inventory/velocity/",
            name = "report"
        )
        try {
            val response: HttpResponse = seldaroClient.get(endPoint) {
                parameter("businessId", request.businessId)
            }

            val bodyText = response.bodyAsText()
            // The blank check runs before the status check, so an empty error response and an
            // empty success both reach the caller as the same null.
            if (bodyText.isBlank()) {
                SeldaroLogger.e("InventoryVelocityNetwork", "retrieve: null response or payload")
                onResult(null)
                return
            }

            SeldaroLogger.d("InventoryVelocityNetwork", "retrieve: success")
            // A non-2xx status that has a body also gives null, and the body is dropped, whereas
            // retrieveAsync turns it into an ApiError.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e("InventoryVelocityNetwork", "retrieve: HTTP ${response.status.value}")
                onResult(null)
                return
            }

            // A body that fails to decode is caught by the Throwable catch below and also ends as
            // null.
            onResult(decoder.decodeFromString(bodyText))
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of becoming a null result.
            throw e
        } catch (e: Throwable) {
            // Network, decode and any other failure all reach the caller as the same null, so it
            // cannot tell them apart.
            SeldaroLogger.e("InventoryVelocityNetwork", "retrieve failed: ${e.message}", e)
            onResult(null)
        }
    }

    internal suspend fun retrieveAsync(
        request: RetrieveInventoryVelocityRequest
    ): Result<RetrieveInventoryVelocityResponse> {
        val tag = "InventoryVelocityNetwork"
        val op = "retrieve"
        return try {
            val response: HttpResponse = seldaroClient.get(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    api = "/api/inventory/velocity/",
                    name = "report"
                )
            ) {
                parameter("businessId", request.businessId)
            }

            val httpStatus = response.status.value
            // If reading the capped body fails, the non-local return hands that failure back at
            // once. The body is read before the status check so an error body can feed
            // apiErrorForErrorBody.
            val responseBody = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($httpStatus)")
                // Status wins over blankness, so a 500 with an empty body becomes
                // apiErrorForErrorBody(500, "") rather than empty_response.
                return Result.failure(apiErrorForErrorBody(httpStatus, responseBody))
            }

            // Only 2xx responses get here; a 204 with no body, for example, fails with code
            // empty_response and httpCode 204.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        message = "Server returned empty response",
                        httpCode = httpStatus,
                        code = "empty_response"
                    )
                )
            }

            // The inner try keeps decode problems apart from transport problems: they fail with
            // code decode_error and keep the 2xx status.
            try {
                val parsed: RetrieveInventoryVelocityResponse = json.decodeFromString(responseBody)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(parsed)
            } catch (e: CancellationException) {
                throw e
            } catch (parseEx: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${parseEx.message}", parseEx)
                Result.failure(
                    ApiError.Server(
                        message = "Response could not be decoded: ${parseEx.message}",
                        httpCode = httpStatus,
                        code = "decode_error"
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            // Responses thrown as exceptions by the client are mapped by
            // apiErrorForResponseException, which also takes the tag and operation.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            // A timeout with no message gets the fallback text "Request timed out".
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    message = e.message ?: "Network I/O error",
                    cause = e,
                    code = "network_error"
                )
            )
        } catch (e: Throwable) {
            // Any other error is reported as ApiError.Network with the same network_error code
            // used for I/O errors.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    message = e.message ?: "Network request failed",
                    cause = e,
                    code = "network_error"
                )
            )
        }
    }

    companion object {
        /**
         * Looks up the instance in the global Koin container on every call.
         */
        fun shared(): InventoryVelocityNetwork = KoinPlatform.getKoin().get()
    }
}
