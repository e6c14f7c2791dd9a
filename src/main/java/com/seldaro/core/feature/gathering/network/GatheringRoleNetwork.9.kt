package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.MyMembership
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

internal class GatheringRoleNetwork : BaseNetwork {

    companion object {
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * POST {@code /accept} with a RoleInvitationTokenRequest body.
     * 2xx body decodes into {@link MyMembership}.
     */
    suspend fun acceptInvitationAsync(token: String): Result<MyMembership> {
        val tag = "GatheringRoleNetwork"
        val op = "acceptInvitation"
        val json = decoder
        // Cancellation is rethrown here and in the inner catch so coroutine cancellation
        // propagates instead of becoming a failed result.
        val result: Result<GatheringRoleEnvelope<MyMembership>> = try {
            // The label lets each early exit become the value of result rather than returning from
            // the function, so every path still goes through unwrapEnvelope.
            run request@{
                val response = post(
                    path = "/accept",
                    body = RoleInvitationTokenRequest(token = token),
                    stepUpToken = null,
                )
                val status = response.status.value
                // A failed body read is passed on as the call's failure.
                val rawBody = response.readCappedResponseBody(tag, op)
                    .getOrElse { return@request Result.failure(it) }
                // The body is read before the status check so an error response's body can be
                // passed to apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                    return@request Result.failure(apiErrorForErrorBody(status, rawBody))
                }
                // A blank 2xx body is reported as empty_response rather than as a decode_error.
                if (rawBody.isBlank()) {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    return@request Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                }
                try {
                    val envelope =
                        json.decodeFromString(GatheringRoleEnvelope.serializer(MyMembership.serializer()), rawBody)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            "decode_error",
                            "Response could not be decoded: ${e.message}",
                            status,
                        ),
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Envelope data becomes the result; an envelope error, or a success flag with no data,
        // becomes a failure.
        return result.unwrapEnvelope(
            tag = tag, op = op,
            envelopeOk = { it.data },
            envelopeError = { it.error },
            envelopeEmptyMessage = { "success flag true but data missing" },
        )
    }

}
