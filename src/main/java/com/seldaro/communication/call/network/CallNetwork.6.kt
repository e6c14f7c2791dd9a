package com.seldaro.communication.call.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.call.model.CallSession
import com.seldaro.core.feature.call.network.CallSessionResponse
import com.seldaro.core.feature.call.network.CreateCallSessionRequest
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
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

internal class CallNetwork : BaseNetwork(), ICallNetwork {

    override suspend fun createSession(roomId: String): Result<CallSession> {
        val endpoint = SeldaroConfig.shared().getRestApiEndPointFor("api/call/sessions")
        val decoder = getDecoder()
        val op = "createSession"
        // Every failure is turned into an ApiError inside the Result; only cancellation propagates.
        val result: Result<CallSessionResponse> = try {
            val response = seldaroClient.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(CreateCallSessionRequest(roomId))
            }
            val statusCode = response.status.value
            // The body is read before the status is checked so that error responses can be turned
            // into an ApiError from their body. A failed read returns before the status is looked
            // at.
            val bodyResult = response.readCappedResponseBody(TAG, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        val decoded = decoder.decodeFromString<CallSessionResponse>(body)
                        SeldaroLogger.d(TAG, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", cause = e))
        }
        // A decoded response with a null payload becomes a failure holding the
        // IllegalStateException from error(), not an ApiError. An earlier failure passes through
        // unchanged.
        return result.mapCatching {
            it.payload ?: error("createSession: null payload (status=${it.status})")
        }
    }

    companion object {
        private const val TAG = "CallNetwork"

        fun shared(): CallNetwork = KoinPlatform.getKoin().get()
    }
}
