package com.seldaro.core.feature.gathering.network

import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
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

internal class GatheringRoleNetwork(
    private val baseUrl: String,
) : BaseNetwork() {

    companion object {
        private const val TAG = "GatheringRoleNetwork"

        /**
         * The shared network client, resolved from the root Koin scope.
         */
        fun shared(): GatheringRoleNetwork = SeldaroKoin.get()
    }

    // ── Step-up send ──────────────────────────────────────────────────────────

    /**
     * `POST /step-up/send`. Reads the capped response body, decodes the envelope and maps every
     * failure to a typed [ApiError] result. Cancellation is re-thrown; a `ResponseException` is
     * mapped through [apiErrorForResponseException] so no raw Ktor exception leaks as the result.
     */
    suspend fun stepUpSendAsync(request: StepUpSendRequest): Result<StepUpSendResponse> {
        val decoder = getDecoder()
        // The labelled run lets each early return yield the outcome instead of leaving the
        // function, so every path, failures included, reaches the unwrapEnvelope call.
        val outcome: Result<GatheringRoleEnvelope<StepUpSendResponse>> = run outcome@{
            try {
                val response = post("/step-up/send", request, null)
                val status = response.status.value
                // The body is read before the status check so error responses can be turned into a
                // typed error from their body.
                val body = readCappedResponseBody(response, TAG, "stepUpSend").getOrElse {
                    return@outcome Result.failure(it)
                }
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(TAG, "stepUpSend: HTTP error ($status)")
                    return@outcome Result.failure(apiErrorForErrorBody(status, body))
                }
                // A 2xx with no content fails as empty_response, keeping the HTTP status, before
                // any decode is tried.
                if (body.isBlank()) {
                    SeldaroLogger.e(TAG, "stepUpSend: blank response body")
                    return@outcome Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status)
                    )
                }
                try {
                    val parsed = decoder.decodeFromString(GatheringRoleEnvelope.serializer(StepUpSendResponse.serializer()), body)
                    SeldaroLogger.d(TAG, "stepUpSend: success")
                    Result.success(parsed)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // 2xx but body didn't decode the envelope.
                    SeldaroLogger.e(TAG, "stepUpSend: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                    )
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ResponseException) {
                Result.failure(apiErrorForResponseException(e, TAG, "stepUpSend"))
            } catch (e: HttpRequestTimeoutException) {
                SeldaroLogger.e(TAG, "stepUpSend timed out: ${e.message}", e)
                Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
            } catch (e: IOException) {
                SeldaroLogger.e(TAG, "stepUpSend I/O error: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
            } catch (e: Throwable) {
                SeldaroLogger.e(TAG, "stepUpSend failed: ${e.message}", e)
                Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
            }
        }
        return outcome.unwrapEnvelope(TAG, "stepUpSend", { it.success }, { it.data }, { it.error })
    }

}
