package com.seldaro.compute.feature.job.network

import com.seldaro.compute.feature.job.model.ComputeStatsResponse
import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import com.seldaro.core.network.rest.seldaroClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException

class ComputeJobNetwork : BaseNetwork(), IComputeJobNetwork {

    companion object {
        fun shared(): ComputeJobNetwork = SeldaroKoin.get()
    }

    // Sends the stats request, reads the body and maps every outcome to a Result.
    override suspend fun getStatsAsync(): Result<ComputeStatsResponse> {
        val tag = "ComputeJobNetwork"
        val decoder = getDecoder()
        val op = "getStats"

        return try {
            val url = SeldaroConfig.shared().getRestApiEndPointFor("/api/compute", "/jobs/stats")
            val response = seldaroClient.get(url)
            val statusCode = response.status.value
            // A failed or over-limit body read returns its failure straight from the function,
            // before the status code is checked.
            val body = response.readCappedResponseBody(tag, op).getOrElse { return Result.failure(it) }

            when {
                // Status is checked before blankness, so an error response with an empty body
                // still goes through the error-body mapping.
                !response.status.isSuccess() -> {
                    SeldaroLogger.e(tag, "$op: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, body))
                }
                // A 2xx with a blank body gets its own empty_response error instead of a decode
                // error.
                body.isBlank() -> {
                    SeldaroLogger.e(tag, "$op: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            message = "Server returned empty response",
                            statusCode = statusCode,
                        )
                    )
                }
                else -> try {
                    val decoded: ComputeStatsResponse = decoder.decodeFromString(body)
                    SeldaroLogger.d(tag, "$op: success")
                    Result.success(decoded)
                } catch (e: CancellationException) {
                    // Rethrown so cancelling the calling coroutine isn't reported as a decode
                    // failure; this catch has to stay above the catch of Exception.
                    throw e
                } catch (e: Exception) {
                    SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                    Result.failure(
                        ApiError.Server(
                            code = "decode_error",
                            message = "Response could not be decoded: ${e.message}",
                            statusCode = statusCode,
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the broad catches below, which would otherwise turn cancellation
            // into a failure Result.
            throw e
        } catch (e: ResponseException) {
            // An HTTP error response, not a transport failure.
            Result.failure(apiErrorForResponseException(e, tag, op))
        } catch (e: HttpRequestTimeoutException) {
            // Kept ahead of the IOException catch so timeouts keep their own Timeout error.
            SeldaroLogger.e(tag, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(tag, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network I/O error", cause = e))
        } catch (e: Throwable) {
            // Anything else, including a failure while building the URL, is reported as a network
            // error.
            SeldaroLogger.e(tag, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network(code = "network_error", message = e.message ?: "Network request failed", cause = e))
        }
    }
}
