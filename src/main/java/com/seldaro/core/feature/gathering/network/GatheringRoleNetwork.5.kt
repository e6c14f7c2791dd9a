package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.RoleInvitationView
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class GatheringRoleNetwork : BaseNetwork() {

    /** POST /invitations — pending role invitations on a gathering. */
    suspend fun listInvitationsAsync(gatheringId: String): Result<List<RoleInvitationView>> {
        val tag = "GatheringRoleNetwork"
        val operation = "listInvitations"
        val json: Json = decoder
        val envelope: Result<GatheringRoleEnvelope<List<RoleInvitationView>>> = try {
            val response: HttpResponse = post(
                path = "/invitations",
                body = ListRoleInvitationsRequest(gatheringId = gatheringId),
                stepUpToken = null,
            )
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            // A body read failure is returned before the status is checked, so an error status
            // whose body could not be read reports the read failure, not an HTTP error.
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString<GatheringRoleEnvelope<List<RoleInvitationView>>>(body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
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
        // Transport and decode failures pass through unchanged. A decoded envelope is turned into
        // data or an error through its ok, data and error fields.
        return unwrapEnvelope(envelope, "GatheringRoleNetwork", operation, { it.ok }, { it.data }, { it.error })
    }

    companion object {
        /**
         * Resolves from Koin on every call, so the class must be registered there first.
         */
        fun shared(): GatheringRoleNetwork =
            KoinPlatform.getKoin().get<GatheringRoleNetwork>()
    }
}
