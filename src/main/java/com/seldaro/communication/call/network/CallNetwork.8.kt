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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

/**
 * Network client for call-related REST API operations.
 */
class CallNetwork : BaseNetwork(), ICallNetwork {

    companion object {
        /** Get the shared singleton instance from Koin */
        fun shared(): CallNetwork {
            // Resolved from Koin on every call, so CallNetwork must be registered there or this
            // throws.
            return KoinPlatform.getKoin().get<CallNetwork>()
        }
    }

    /**
     * Subscribe to a specific track (audio, video, or screen) from a remote peer.
     *
     * @param sessionId The current call session ID
     * @param remoteSessionId The session ID of the remote publisher
     * @param trackName The track name (e.g., "audio", "video", or "screen")
     * @param sdp The SDP sent with the subscription
     * @return The [TrackNegotiationPayload] of the response; a failure if it is missing
     */
    override suspend fun subscribeTrack(
        sessionId: String,
        remoteSessionId: String,
        trackName: String,
        sdp: String
    ): Result<TrackNegotiationPayload> {

        val url = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions/$sessionId/tracks")
        val tag = "CallNetwork"
        val operation = "subscribeTrack"
        val decoder = getDecoder()

        val result: Result<TrackNegotiationResponse> = try {
            val response = seldaroClient.post(url) {
                contentType(ContentType.Application.Json)
                setBody(
                    PublishTrackRequest(
                        sdp = sdp,
                        role = "subscribe",
                        trackName = trackName,
                        mediaSessionId = remoteSessionId
                    )
                )
            }
            val status = response.status.value
            // The body is read before the status is checked so that error responses can be mapped
            // from their body. A failed read wins over any status.
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val bodyFailure = bodyResult.exceptionOrNull()
            if (bodyFailure != null) {
                Result.failure(bodyFailure)
            } else {
                val body = bodyResult.getOrThrow()
                when {
                    !response.status.isSuccess() -> {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    }
                    // A 2xx response with an empty or whitespace-only body is a server failure,
                    // not a decode error.
                    body.isBlank() -> {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status)
                        )
                    }
                    else -> try {
                        val decoded = decoder.decodeFromString(TrackNegotiationResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown here too, or the generic decode catch below would swallow
                        // cancellation.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the broader catches so that cancelling the coroutine
            // stops the call instead of turning into a failure result.
            throw e
        } catch (e: ResponseException) {
            // Covers non-success responses that the client raises as exceptions instead of
            // returning.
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

        // A decoded response without a payload becomes a failure with an IllegalStateException,
        // not an ApiError.
        return result.mapCatching { response ->
            response.payload ?: error("subscribeTrack: null payload (status=${response.status})")
        }
    }
}
