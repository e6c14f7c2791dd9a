package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.call.network.RenegotiateRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

public class CallNetwork : BaseNetwork(), ICallNetwork {
    companion object {
        fun shared(): CallNetwork {
            return KoinPlatform.getKoin().get()
        }
    }

    /**
     * Renegotiates a session: PUTs the new SDP and expects
     * a {@code CallAckResponse} on a 2xx, so a failed renegotiate is surfaced
     * rather than treated as success.
     */
    override suspend fun renegotiate(
        sessionId: String,
        sdp: String,
    ): Result<Unit> {
        val urlPath = SeldaroConfig.shared()
            .getRestApiEndPointFor("api/call/sessions/$sessionId/renegotiate")
        val decoder = this.decoder
        val TAG = "CallNetwork"
        val opName = "renegotiate"
        val result: Result<CallAckResponse> = try {
            val response = seldaroClient.put(urlPath) {
                contentType(ContentType.Application.Json)
                setBody(RenegotiateRequest(sdp = sdp))
            }
            // The status is read before the body. If the capped read fails, renegotiate returns
            // that error at once and the status checks below never run.
            val code = response.status.value
            // Capped read.
            val body = response.readCappedResponseBody(TAG, opName).getOrElse { error ->
                return Result.failure(error)
            }
            // The body is read first so that error responses can be passed to apiErrorForErrorBody
            // along with the status code.
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(TAG, "$opName: HTTP error ($code)")
                Result.failure(apiErrorForErrorBody(code, body))
            } else if (body.isBlank()) {
                SeldaroLogger.e(TAG, "$opName: blank response body")
                Result.failure(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        httpCode = code,
                    ),
                )
            } else {
                // Parse a typed ack so a malformed 2xx surfaces as a decode_error.
                try {
                    val ack = decoder.decodeFromString(
                        CallAckResponse.serializer(),
                        body,
                    )
                    SeldaroLogger.d(TAG, "$opName: success")
                    Result.success(ack)
                } catch (ce: CancellationException) {
                    // Same rule inside the decode step: cancellation must escape rather than be
                    // reported as decode_error.
                    throw ce
                } catch (e: Exception) {
                    SeldaroLogger.e(TAG, "$opName: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            httpCode = code,
                        ),
                    )
                }
            }
        } catch (ce: CancellationException) {
            // Rethrown so cancelling the coroutine propagates instead of becoming a failure
            // Result; this catch must stay ahead of the Throwable catch, which would otherwise
            // swallow it.
            throw ce
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(TAG, opName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$opName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(
                    message = e.message ?: "Request timed out",
                    cause = e,
                ),
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: IOException) {
            SeldaroLogger.e(TAG, "$opName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network I/O error",
                    cause = e,
                ),
            )
        } catch (@Suppress("TooGenericExceptionCaught") e: Throwable) {
            // Anything else, including Errors, is reported as network_error instead of being
            // thrown.
            SeldaroLogger.e(TAG, "$opName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    message = e.message ?: "Network request failed",
                    cause = e,
                ),
            )
        }
        // The decoded ack is dropped, so callers see only success or failure.
        return result.map { Unit }
    }
}
