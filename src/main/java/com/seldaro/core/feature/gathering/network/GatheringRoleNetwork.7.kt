package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import org.koin.mp.KoinPlatform

class GatheringRoleNetwork : BaseNetwork() {
    companion object {
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    // Posts a role invitation, reads the capped body, decodes the envelope
    // and maps every failure to a Result.
    suspend fun createInvitationAsync(
        request: CreateRoleInvitationRequest,
        stepUpToken: String?,
    ): Result<RoleInvitationIssued> {
        val tag = "GatheringRoleNetwork"
        val operation = "createInvitation"
        val json = decoder
        val result: Result<GatheringRoleEnvelope<RoleInvitationIssued>> = try {
            val response = post("/invite", request, stepUpToken)
            val status = response.status.value
            readCappedResponseBody(response, tag, operation).fold(
                onSuccess = { body ->
                    if (!response.status.isSuccess()) {
                        SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                        Result.failure(apiErrorForErrorBody(status, body))
                    } else if (body.isBlank()) {
                        SeldaroLogger.e(tag, "$operation: blank response body")
                        Result.failure(
                            ApiError.Server("empty_response", "Server returned empty response", status),
                        )
                    } else {
                        try {
                            val envelope = json.decodeFromString<GatheringRoleEnvelope<RoleInvitationIssued>>(body)
                            SeldaroLogger.d(tag, "$operation: success")
                            Result.success(envelope)
                        } catch (e: CancellationException) {
                            // Rethrown so coroutine cancellation is not turned into a decode_error
                            // by the catch below.
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                            // The HTTP status is kept so callers can tell a bad 2xx payload from a
                            // transport failure.
                            Result.failure(
                                ApiError.Server(
                                    "decode_error",
                                    "Response could not be decoded: ${e.message}",
                                    status,
                                ),
                            )
                        }
                    }
                },
                onFailure = { Result.failure(it) },
            )
        } catch (e: CancellationException) {
            // Must stay ahead of the Throwable catch, which would otherwise swallow cancellation
            // as a network_error.
            throw e
        } catch (e: ResponseException) {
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
        // The lambdas tell unwrapEnvelope where the envelope keeps its success flag, payload and
        // error.
        return unwrapEnvelope(
            result,
            tag,
            operation,
            { it.success },
            { it.data },
            { it.error },
        )
    }
}
