package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.unwrapEnvelope
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import org.koin.mp.KoinPlatform

class GatheringRoleNetwork(
    baseUrl: String = Config.API_URL,
) : BaseNetwork(baseUrl) {
    suspend fun stepUpVerifyAsync(
        request: StepUpVerifyRequest,
    ): Result<StepUpGrantResponse> {
        val logTag = "GatheringRoleNetwork"
        val operation = "stepUpVerify"
        val json = decoder
        // Every outcome, including HTTP errors, blank bodies and decode failures, becomes a
        // Result, so unwrapEnvelope receives a single shape.
        val envelope: Result<GatheringRoleEnvelope<StepUpGrantResponse>> = try {
            val response = post("/step-up/verify", request, null)
            val status = response.status.value
            // The body is read before the status is checked, so error responses can also be parsed
            // from their body. A failed read wins over the status code.
            val bodyResult = readCappedResponseBody(response, logTag, operation)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(logTag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        val decoded = json.decodeFromString(
                            GatheringRoleEnvelope.serializer(StepUpGrantResponse.serializer()),
                            body,
                        )
                        SeldaroLogger.d(logTag, "$operation: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(logTag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                "decode_error",
                                "Response could not be decoded: ${e.message}",
                                status,
                            ),
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operation))
        } catch (e: HttpRequestTimeoutException) {
            // Checked before IOException, which it extends.
            SeldaroLogger.e(logTag, "$operation timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operation I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operation failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // A successfully decoded 2xx can still fail here when the envelope itself marks an error.
        return unwrapEnvelope(
            envelope,
            "GatheringRoleNetwork",
            operation,
            GatheringRoleEnvelope<StepUpGrantResponse>::isSuccessTyped,
            GatheringRoleEnvelope<StepUpGrantResponse>::unwrap,
            GatheringRoleEnvelope<StepUpGrantResponse>::isErrorTyped,
        )
    }

    /** Looks up the instance registered in the Koin root scope. */
    companion object {
        fun shared(): GatheringRoleNetwork =
            KoinPlatform.getKoin().get<GatheringRoleNetwork>()
    }
}
