package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.getSeldaroClient
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.request
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.Result

class CallNetwork : BaseNetwork(), ICallNetwork {

    private val LOG_TAG = "CallNetwork"

    override suspend fun stopTrack(sessionId: String, trackId: String): Result<Unit> {
        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks/$trackId")
        val decoder = getDecoder()
        return try {
            val client = getSeldaroClient()
            val resp = client.request(url) { method = HttpMethod.Delete }
            val code = resp.status.value
            // The body is read before the status check so error responses can be mapped from it. A
            // failed read returns from stopTrack itself.
            val responseBody = resp.readCappedResponseBody(LOG_TAG, "stopTrack").getOrElse { return Result.failure(it) }
            if (!resp.status.isSuccess()) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: HTTP error ($code)")
                return Result.failure(apiErrorForErrorBody(code, responseBody))
            }
            // A blank body fails even with a 2xx status, so a 204 counts as an error here.
            if (responseBody.isBlank()) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: blank response body")
                return Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode = code))
            }
            try {
                // The decoded ack is discarded. Only whether the body parses decides success.
                decoder.decodeFromString(CallAckResponse.serializer(), responseBody)
                SeldaroLogger.d(LOG_TAG, "stopTrack: success")
                Result.success(Unit)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                SeldaroLogger.e(LOG_TAG, "stopTrack: 2xx body failed to decode: ${e.message}", e)
                Result.failure(
                    ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode = code)
                )
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, LOG_TAG, "stopTrack"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG_TAG, "stopTrack timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(cause = e, message = e.message ?: "Request timed out"))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG_TAG, "stopTrack I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG_TAG, "stopTrack failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }

    companion object {
        fun shared(): CallNetwork = SeldaroKoin.get()
    }
}
