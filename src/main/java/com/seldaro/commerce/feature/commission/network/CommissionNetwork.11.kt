package com.seldaro.commerce.feature.commission.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.commission.network.RetrievePayoutsRequest
import com.seldaro.core.feature.commission.network.RetrievePayoutsResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.AppJson
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.getSeldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

// Sends the payouts request over HTTP, reads and decodes the reply, and maps every
// failure to a Result carrying the matching ApiError.
class CommissionNetwork: ICommissionNetwork {

    private val json = AppJson.json

    companion object {
        /**
         * Returns the instance held by Koin.
         */
        fun shared(): CommissionNetwork {
            return SeldaroKoin.get<CommissionNetwork>()
        }
    }

    override suspend fun retrievePayoutsAsync(request: RetrievePayoutsRequest): Result<RetrievePayoutsResponse> {
        // One key per call, sent as the Idempotency-Key header.
        val idempotencyKey = IdempotencyKey.fresh()
        val logTag = "CommissionNetwork"
        val op = "retrievePayouts"
        return try {
            val client = getSeldaroClient()
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/commission/", "RETRIEVE_PAYOUTS")

            val response: HttpResponse = client.post {
                method = HttpMethod.Post
                url(url)
                contentType(ContentType.Application.Json)
                header("Idempotency-Key", idempotencyKey)
                setBody(request)
            }
            val statusCode = response.status.value

            // The body is read before the status check so that error replies can pass their body
            // to apiErrorForErrorBody.
            val bodyResult = response.readCappedResponseBody(logTag, op)
            // getOrElse is inline, so this return leaves retrievePayoutsAsync itself and hands
            // back the body-read failure before the status is checked.
            val raw = bodyResult.getOrElse { return Result.failure(it) }

            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                return Result.failure(apiErrorForErrorBody(status = statusCode, body = raw))
            }

            // A 2xx with a blank body is treated as a server fault rather than decoded.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
            }

            // Decode errors are caught here so a bad 2xx body becomes a Server decode_error
            // carrying the status, not a Network error from the outer Throwable catch.
            try {
                val decoded: RetrievePayoutsResponse = json.decodeFromString(RetrievePayoutsResponse.serializer(), raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
    }
}
