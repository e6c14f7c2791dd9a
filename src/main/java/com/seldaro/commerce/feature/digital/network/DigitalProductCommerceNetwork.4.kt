package com.seldaro.commerce.feature.digital.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.digital.network.DigitalProductListResponse
import com.seldaro.core.feature.digital.network.RetrieveAllDigitalProductsRequest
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

/**
 * REST client for the digital-product catalogue: retrieves all published
 * digital products from the `/api/digital/retrieve_all` endpoint.
 *
 * Transport comes from [seldaroClient], the shared HttpClient instance.
 */
class DigitalProductCommerceNetwork : IDigitalProductCommerceNetwork {
    val json: Json = AppJson.json

    companion object {
        /** Resolves the instance registered in Koin. */
        fun shared(): DigitalProductCommerceNetwork =
            KoinPlatform.getKoin().get<DigitalProductCommerceNetwork>()
    }

    /**
     * Never throws except to propagate cancellation; every other outcome is a Result, with
     * failures carried as ApiError (Server, Timeout or Network) and success only for a 2xx body
     * that decodes.
     */
    override suspend fun retrieveAllAsync(
        request: RetrieveAllDigitalProductsRequest,
    ): Result<DigitalProductListResponse> {
        val tag = "DigitalProductCommerceNetwork"
        val action = "retrieveAll"
        // A fresh key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        return try {
            val response = seldaroClient.post(
                SeldaroConfig.shared().getRestApiEndPointFor(
                    "/api/digital",
                    "/retrieve_all",
                )
            ) {
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            // Captured once so the error, blank and decode-failure paths all report the same
            // status.
            val statusCode = response.status.value
            // Size-capped body read; a failed read is returned as is.
            val bodyText =
                readCappedResponseBody(response, tag, action).getOrElse { return Result.failure(it) }
            // The body is read before the status check so the error body can be passed to
            // apiErrorForErrorBody.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$action: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, bodyText))
            }
            if (bodyText.isBlank()) {
                // A blank 2xx body is reported as an empty response rather
                // than as a decode error.
                SeldaroLogger.e(tag, "$action: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }
            try {
                val decoded = json.decodeFromString<DigitalProductListResponse>(bodyText)
                SeldaroLogger.d(tag, "$action: success")
                Result.success(decoded)
            } catch (cause: Exception) {
                // Malformed 2xx body: reported as a Server error with a
                // synthesized code. Only the exception is logged, never the
                // raw body.
                if (cause is CancellationException) throw cause
                SeldaroLogger.e(tag, "$action: 2xx body failed to decode: ${cause.message}", cause)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${cause.message}", statusCode))
            }
        } catch (cancel: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being caught by the
            // Throwable clause and reported as a Network failure.
            throw cancel
        } catch (responseException: ResponseException) {
            // Mapped to an ApiError by `apiErrorForResponseException`.
            Result.failure(apiErrorForResponseException(responseException, tag, action))
        } catch (timeout: HttpRequestTimeoutException) {
            // Must stay ahead of the IOException clause; in Ktor the timeout exception is an
            // IOException and would otherwise be reported as Network.
            SeldaroLogger.e(tag, "$action timed out: ${timeout.message}", timeout)
            Result.failure(ApiError.Timeout(message = timeout.message ?: "Request timed out", underlying = timeout))
        } catch (ioFailure: IOException) {
            SeldaroLogger.e(tag, "$action I/O error: ${ioFailure.message}", ioFailure)
            Result.failure(ApiError.Network("network_error", ioFailure.message ?: "Network I/O error", underlying = ioFailure))
        } catch (networkFailure: Throwable) {
            SeldaroLogger.e(tag, "$action failed: ${networkFailure.message}", networkFailure)
            Result.failure(ApiError.Network("network_error", networkFailure.message ?: "Network request failed", underlying = networkFailure))
        }
    }
}
