package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.RoleInvitationResolved
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

private const val TAG: String = "GatheringRoleNetwork"

public class GatheringRoleNetwork internal constructor(host: MobileHost) : BaseNetwork(host) {

    public companion object {
        /** Shared instance from the Koin root scope. */
        public fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    /** Revoke a role INVITATION; the acknowledgement is returned as Unit. */
    public suspend fun revokeInvitationAsync(request: RevokeRoleInvitationRequest): Result<Unit> =
        ack("revokeInvitation", "/invitations/revoke", request)

    /** Invitation preview by token — `POST /invitations/resolve`. */
    public suspend fun resolveInvitationAsync(token: String): Result<RoleInvitationResolved> {
        val name = "resolveInvitation"
        val path = "/invitations/resolve"
        val request = RoleInvitationTokenRequest(token)
        val json: Json = decoder
        val result: Result<GatheringRoleEnvelope<RoleInvitationResolved>> = try {
            val response: HttpResponse = post(path, request, null)
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, TAG, name)
            val bodyError = bodyResult.exceptionOrNull()
            // A failed body read is returned as-is, before the status is checked, so a body that
            // could not be read never becomes an HTTP error.
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // The body is read first so that a non-2xx response can be turned into an ApiError
                // from its contents.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "$name: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "$name: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val envelope = json.decodeFromString<GatheringRoleEnvelope<RoleInvitationResolved>>(body)
                        SeldaroLogger.d(TAG, "$name: success")
                        Result.success(envelope)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(TAG, "$name: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, TAG, name))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(TAG, "$name timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(TAG, "$name I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(TAG, "$name failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        return result.unwrapEnvelope(TAG, name, { it.data }, { it.error }, { it.message })
    }
}
