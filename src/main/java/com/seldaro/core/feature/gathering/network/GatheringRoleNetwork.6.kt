package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.model.GatheringRoleAudit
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
import kotlinx.serialization.builtins.ListSerializer
import org.koin.mp.KoinPlatform

class GatheringRoleNetwork : BaseNetwork() {
    companion object {
        /**
         * Resolves the instance from the global Koin container, so Koin must be started with this
         * type registered.
         */
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun auditAsync(request: RoleAuditRequest): Result<List<GatheringRoleAudit>> {
        val fn = "audit"; val t = "GatheringRoleNetwork"
        val result: Result<GatheringRoleEnvelope<List<GatheringRoleAudit>>> = try {
            val response = post("/audit", body = request, stepUpToken = null)
            val statusCode = response.status.value
            // A failed body read is passed on unchanged
            response.readCappedResponseBody(t, fn).fold(
                onFailure = { Result.failure(it) },
                onSuccess = { rawBody ->
                    when {
                        // Status is checked before blankness, so an error response with an empty
                        // body still goes through apiErrorForErrorBody rather than becoming
                        // empty_response.
                        !response.status.isSuccess() -> {
                            SeldaroLogger.e(t, "$fn: HTTP error ($statusCode)")
                            Result.failure(apiErrorForErrorBody(statusCode, rawBody))
                        }
                        // A 2xx response with an empty or whitespace-only body never reaches the
                        // decoder.
                        rawBody.isBlank() -> {
                            SeldaroLogger.e(t, "$fn: blank response body")
                            Result.failure(ApiError.Server(code = "empty_response", message = "Server returned empty response", status = statusCode))
                        }
                        else -> try {
                            val envelope = decoder.decodeFromString(
                                GatheringRoleEnvelope.serializer(ListSerializer(GatheringRoleAudit.serializer())),
                                rawBody
                            )
                            SeldaroLogger.d(t, "$fn: success")
                            Result.success(envelope)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            SeldaroLogger.e(t, "$fn: 2xx body failed to decode: ${e.message}", e)
                            Result.failure(
                                ApiError.Server(
                                    code = "decode_error",
                                    message = "Response could not be decoded: ${e.message}",
                                    status = statusCode
                                )
                            )
                        }
                    }
                }
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, t, fn))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(t, "$fn timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(t, "$fn I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(t, "$fn failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every failure above is already an ApiError result; the envelope's success flag, data and
        // message are passed as accessors.
        return result.unwrapEnvelope(t, fn, { it.success }, { it.data }, { it.message })
    }

}
