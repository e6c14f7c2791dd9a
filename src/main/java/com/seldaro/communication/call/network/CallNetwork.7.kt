package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.call.network.PublishTrackRequest
import com.seldaro.core.feature.call.network.TrackNegotiationPayload
import com.seldaro.core.feature.call.network.TrackNegotiationResponse
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /**
         * Resolves the instance from Koin on every call, so CallNetwork must be registered before
         * first use or Koin throws.
         */
        fun shared(): CallNetwork = KoinPlatform.getKoin().get()
    }

    // region API CALLS

    /**
     * Publishes a local track to the call session by sending its offer SDP,
     * and returns the negotiation payload from the server's reply.
     *
     * Uses `api/call/sessions/{sessionId}/tracks`.
     *
     * @param kind kind of the track being published.
     */
    suspend fun publishTrack(
        sessionId: String,
        sdp:String,
        kind: String,
        trackName: String
    ): Result<TrackNegotiationPayload> {
        val logTag = "CallNetwork"
        val op = "publishTrack"
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        val decoder = this.decoder

        val raw: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        type = "publish",
                        trackName = trackName,
                        kind = kind
                    )
                )
            }
            val statusCode = response.status.value
            // The body is read before the status check so that error responses can be mapped from
            // their body; a failed read is returned as is.
            val raw = response.readCappedResponseBody(logTag, op)
                .getOrElse { return Result.failure(it) }
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(logTag, "$op: HTTP error ($statusCode)")
                // Non-2xx replies end here and never reach decoding.
                return Result.failure(apiErrorForErrorBody(statusCode, raw))
            }
            // A blank 2xx body is reported as a server error with code "empty_response" rather
            // than as a decode failure.
            if (raw.isBlank()) {
                SeldaroLogger.e(logTag, "$op: blank response body")
                return Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        statusCode = statusCode
                    )
                )
            }
            try {
                val apiResponse: TrackNegotiationResponse = decoder.decodeFromString(raw)
                SeldaroLogger.d(logTag, "$op: success")
                Result.success(apiResponse)
            } catch (ce: CancellationException) {

                // Cancellation is rethrown so the calling coroutine is cancelled instead of
                // getting a failure result.
                throw ce
            } catch (e: Exception) {
                // A 2xx body that fails to parse becomes "decode_error" and keeps the HTTP status.
                SeldaroLogger.e(logTag, "$op: 2xx body failed to decode: ${e.message}", e)
                return Result.failure(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        statusCode = statusCode
                    )
                )
            }
        } catch (ce: CancellationException) {
            // Rethrown for the same reason as the inner handler, ahead of the broad catches below.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(logTag, op))
        } catch (e: HttpRequestTimeoutException) {

            // Timeouts map to ApiError.Timeout, while other I/O errors map to ApiError.Network.
            SeldaroLogger.e(logTag, "$op timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    cause = e,
                    message = e.message ?: "Request timed out"
                )
            )
        } catch (e: IOException) {

            SeldaroLogger.e(logTag, "$op I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network I/O error"
                )
            )
        } catch (e: Throwable) {
            // Any other throwable becomes a generic "network_error" failure.
            SeldaroLogger.e(logTag, "$op failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    cause = e,
                    message = e.message ?: "Network request failed"
                )
            )
        }

        // A decoded response with a null payload is turned into a failure, so success always
        // carries a payload.
        return raw.fold(
            onSuccess = { response ->
                runCatching {
                    val payload = response.payload
                        ?: error("publishTrack: null payload (status=${response.status})")
                    Result.success(payload)
                }.getOrElse { Result.failure(it) }
            },
            onFailure = { Result.failure(it) }
        )
    }


}
