package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.GatheringMemberView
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

class GatheringRoleNetwork : BaseNetwork() {

    companion object {
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get<GatheringRoleNetwork>()
    }

    // Posts a role change and maps the enveloped response (or any failure) to a result.
    @Suppress("TooGenericExceptionCaught")
    suspend fun changeRoleAsync(
        request: ChangeRoleRequest,
        stepUpToken: String?,
    ): Result<GatheringMemberView?> {
        val tag = "GatheringRoleNetwork"
        val endpoint = "changeRole"
        return try {
            val response = post("/change", body = request, stepUpToken = stepUpToken)
            val statusCode = response.status.value
            // A failure to read the body takes precedence over the status, so the HTTP-error and
            // blank-body branches only ever see a body that was actually read.
            val bodyResult = response.readCappedResponseBody(tag, endpoint)
            val bodyError = bodyResult.exceptionOrNull()
            val rawBody = bodyResult.getOrDefault("")
            when {
                bodyError != null -> Result.failure(bodyError)
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$endpoint: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                }
                // A 2xx with an empty or whitespace-only body is treated as a server error rather
                // than a null member.
                rawBody.isBlank() -> {
                    SeldaroLogger.e(tag, "$endpoint: blank response body")
                    Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", statusCode = statusCode))
                }
                else -> try {
                    val envelope = decoder.decodeFromString(
                        GatheringRoleEnvelope.serializer(GatheringMemberView.serializer()), rawBody
                    )
                    SeldaroLogger.d(tag, "$endpoint: success")
                    Result.success(envelope)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$endpoint: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(ApiError.Server(code = "decode_error", message = "Response could not be decoded: ${e.message}", statusCode = statusCode))
                }
            }
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(tag, endpoint))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(tag, "$endpoint timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$endpoint I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SeldaroLogger.e(tag, "$endpoint failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }.unwrapEnvelope(tag, endpoint, { it.success }, { it.data }, { it.error })
    }
}
