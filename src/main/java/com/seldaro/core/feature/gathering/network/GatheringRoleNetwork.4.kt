package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.unwrapEnvelope
import com.seldaro.core.network.rest.BaseNetwork
import com.seldaro.core.network.rest.NetworkRetryConfig
import com.seldaro.core.network.rest.NetworkTimeoutConfig
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class GatheringRoleNetwork internal constructor(
    baseURL: String,
    public val client: HttpClient,
    logger: SeldaroLogger,
    timeout: NetworkTimeoutConfig,
    retry: NetworkRetryConfig,
    coroutineScope: CoroutineScope?,
) : BaseNetwork(baseURL, logger, client, timeout, retry, coroutineScope) {

    public companion object {
        /**
         * Resolves from Koin on every call and throws if no binding is registered.
         */
        public fun shared(): GatheringRoleNetwork = KoinPlatform.getKoin().get()
    }

    // Posts the members request for a gathering, decodes the enveloped reply and
    // maps every transport, HTTP and decode failure to an ApiError.
    public suspend fun membersAsync(
        gatheringId: String,
    ): Result<MembersResponse> {
        val tag = "GatheringRoleNetwork"
        val operation = "members"
        val requestBody = MembersRequest(
            gatheringId = gatheringId,
        )
        val json: Json = decoder
        // Every failure inside this try becomes a Result.failure, so the envelope step below
        // always receives a Result and never an exception.
        val result: Result<GatheringRoleEnvelope<MembersResponse>> = try {
            val response: HttpResponse = post(
                path = "/members",
                body = requestBody,
                stepUpToken = null,
            )
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readFailure = bodyResult.exceptionOrNull()
            // A failed body read takes precedence over the status check and is passed on unmapped.
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val envelope = json.decodeFromString(
                            GatheringRoleEnvelope.serializer(MembersResponse.serializer()),
                            body,
                        )
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(envelope)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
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
        // The selectors expose the envelope's success flag, payload and error to unwrapEnvelope.
        return unwrapEnvelope(
            result,
            "GatheringRoleNetwork",
            operation,
            { it.success },
            { it.data },
            { it.error },
        )
    }
}
