package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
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
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    /**
     * Every request is a POST; method only labels log lines and error mappings. The call succeeds
     * only if the body decodes as a GatheringAck.
     */
    private suspend fun ack(method: String, path: String, body: Any?): Result<Unit> {
        val json = decoder
        val LOG = "GatheringRoleNetwork"
        val result: Result<GatheringAck> = try {
            val response = post(path, body)

            val statusCode = response.status.value
            val readResult = response.readCappedResponseBody(LOG, method)
            val readError = readResult.exceptionOrNull()

            // A failed capped read is returned as-is, ahead of the status check, so it is never
            // reported as an HTTP error.
            if (readError != null) {
                Result.failure(readError)
            } else {
                val text = readResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(LOG, "$method: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(LOG, "$method: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", statusCode))
                } else {
                    try {
                        val decoded = json.decodeFromString(GatheringAck.serializer(), text)
                        SeldaroLogger.d(LOG, "$method: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(LOG, "$method: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", statusCode))
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown before the Throwable clause so coroutine cancellation propagates instead of
            // becoming a Network failure.
            throw e
        } catch (e: ResponseException) {
            Result.failure(e.apiErrorForResponseException(LOG, method))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(LOG, "$method timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(LOG, "$method I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(LOG, "$method failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }

        // The ack's status and message go through the error-envelope check. map {} then drops the
        // ack.
        return result
            .failOnErrorEnvelope(LOG, method,
                { it.status },
                { it.message }
            )
            .map {}
    }
}
