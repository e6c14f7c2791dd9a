package com.seldaro.business.feature.business.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.business.business.network.RetrieveBusinessRequest
import com.seldaro.core.feature.business.business.network.RetrieveBusinessResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.io.IOException
import java.util.concurrent.CancellationException

import org.koin.mp.KoinPlatform

class BusinessNetwork(private val client: HttpClient) : BaseNetwork(), IBusinessNetwork {

    companion object {
        /**
         * Resolves the instance from Koin, so BusinessNetwork must be registered there before this
         * is called.
         */
        fun shared(): BusinessNetwork = KoinPlatform.getKoin().get()
    }

    override suspend fun retrieveAsync(
        request: RetrieveBusinessRequest,
    ): Result<RetrieveBusinessResponse> {
        val json = getDecoder()
        val tag = "BusinessNetwork"
        val op = "retrieve"
        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/store/", "RETRIEVE_BUSINESS")
            val response = client.post {
                url(url)
                contentType(io.ktor.http.ContentType.Application.Json)
                // A new key is made on every call, so two calls to retrieveAsync never share a
                // key.
                header("Idempotency-Key", IdempotencyKey.fresh())
                setBody(request)
            }
            val statusCode = response.status.value
            // A failed body read is returned as it is.
            val body = readCappedResponseBody(response, tag, op).getOrElse { return Result.failure(it) }
            // The body is read before the status check so non-2xx responses can be mapped from
            // their error body.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(statusCode, body))
            }
            // A blank 2xx body is reported as empty_response with its status code, instead of
            // failing as a decode error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server("empty_response", "Server returned empty response", statusCode)
                )
            }
            try {
                val decoded = json.decodeFromString(RetrieveBusinessResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // Rethrown before the generic catch so cancellation during decoding still stops
                // the caller.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                )
            }
        } catch (e: io.ktor.client.plugins.ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: io.ktor.client.plugins.HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                )
            )
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            // Coroutine cancellation must propagate, not become a failure Result; every other
            // throwable is reported as a network failure.
            if (e is CancellationException) throw e
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }
    }

}
