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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

class GatheringRoleNetwork : BaseNetwork() {

    companion object {
        /**
         * Requires a Koin binding for GatheringRoleNetwork before the first call.
         */
        fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    // -----------------------------------------------------------------------
    // Transfer ownership — POST /transfer, sent with a step-up token.
    // -----------------------------------------------------------------------

    suspend fun transferOwnershipAsync(request: TransferOwnershipRequest, stepUpToken: String): Result<MyMembership> {
        val logTag = "GatheringRoleNetwork"
        val operationName = "transferOwnership"
        val decoder = this.decoder

        val envelope: Result<GatheringRoleEnvelope<MyMembership>> = try {
            val response: HttpResponse = post("/transfer", request, stepUpToken)
            val statusCode = response.status.value
            val body = readCappedResponseBody(response, logTag, operationName)
            val bodyError = body.exceptionOrNull()

            if (bodyError != null) {
                // The body could not be read; pass that failure on unchanged.
                Result.failure(bodyError)
            } else {
                val text = body.getOrThrow()

                // The body is read before the status check so a non-2xx reply can be mapped from
                // its error body.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(logTag, "$operationName: HTTP error ($statusCode)")
                    Result.failure(apiErrorForErrorBody(statusCode, text))
                } else if (text.isBlank()) {
                    SeldaroLogger.e(logTag, "$operationName: blank response body")
                    Result.failure(
                        ApiError.Server(
                            code = "empty_response",
                            userMessage = "Server returned empty response",
                            httpStatus = statusCode,
                        )
                    )
                } else {
                    try {
                        val decoded = decoder.decodeFromString(
                            GatheringRoleEnvelope.serializer(MyMembership.serializer()),
                            text,
                        )
                        SeldaroLogger.d(logTag, "$operationName: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        // Rethrown before the Exception catch so a cancelled caller is not
                        // reported as a decode error.
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(logTag, "$operationName: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server(
                                code = "decode_error",
                                userMessage = "Response could not be decoded: ${e.message}",
                                httpStatus = statusCode,
                            )
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch below so coroutine cancellation propagates
            // instead of becoming a failed Result.
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, logTag, operationName))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(logTag, "$operationName timed out: ${e.message}", e)
            Result.failure(
                ApiError.Timeout(message = e.message ?: "Request timed out", cause = e)
            )
        } catch (e: IOException) {
            SeldaroLogger.e(logTag, "$operationName I/O error: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    userMessage = e.message ?: "Network I/O error",
                    cause = e,
                )
            )
        } catch (e: Throwable) {
            SeldaroLogger.e(logTag, "$operationName failed: ${e.message}", e)
            Result.failure(
                ApiError.Network(
                    code = "network_error",
                    userMessage = e.message ?: "Network request failed",
                    cause = e,
                )
            )
        }

        // Failures built above pass through as failed Results; the lambdas show the shared
        // unwrapper where the envelope keeps its success flag, payload and error.
        return envelope.unwrapEnvelope(
            logTag,
            operationName,
            { it.success },
            { it.data },
            { it.error },
        )
    }

}
