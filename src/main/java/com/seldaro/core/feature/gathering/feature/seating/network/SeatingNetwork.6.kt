package com.seldaro.core.feature.gathering.feature.seating.network

import com.seldaro.core.constant.SeldaroConfig
import com.seldaro.core.di.SeldaroKoin
import com.seldaro.core.error.ApiError
import com.seldaro.core.feature.gathering.network.RetrieveByGatheringIdRequest
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.IdempotencyKey
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class SeatingNetwork(
    private val client: HttpClient,
    private val json: Json,
) {
    companion object {
        /**
         * This resolves the instance from Koin on every call.
         */
        fun shared(): SeatingNetwork = SeldaroKoin.get<SeatingNetwork>()
    }

    suspend fun byGatheringAsync(gatheringId: String): Result<SeatingListResponse> {
        val tag = "SeatingNetwork"
        val op = "byGathering"
        val path = "/api/gathering/seating"
        val request = RetrieveByGatheringIdRequest(gatheringId = gatheringId)
        // A new key is made for each call of this function, so separate calls never share one.
        val key = IdempotencyKey.fresh()
        // Inner failures are returned as Result values, so runCatching yields a nested Result. The
        // fold unwraps a successful one and maps only thrown exceptions to ApiError.
        return runCatching {
            val cfg = SeldaroConfig.shared()
            // This is resolved inside runCatching, so a config failure also becomes a failed
            // Result.
            val endpoint = cfg.getRestApiEndPointFor(path, "/gathering")
            val response =
                client.post {
                    method = HttpMethod.Post
                    url(endpoint)
                    contentType(ContentType.Application.Json)
                    header("Idempotency-Key", key)
                    setBody(request)
                }

            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, op)
            // The body is read before the status check, so error responses can be parsed too. A
            // failed read is passed on unchanged instead of being mapped by status.
            if (bodyResult.isFailure) return@runCatching Result.failure(bodyResult.exceptionOrNull()!!)
            val body = bodyResult.getOrThrow()
            if (!response.status.isSuccess()) {
                SeldaroLogger.e(tag, "$op: HTTP error ($status)")
                return@runCatching Result.failure<SeatingListResponse>(
                    apiErrorForErrorBody(status, body),
                )
            }
            // A blank 2xx body gets its own empty_response code rather than surfacing as a
            // decode_error.
            if (body.isBlank()) {
                SeldaroLogger.e(tag, "$op: blank response body")
                return@runCatching Result.failure<SeatingListResponse>(
                    ApiError.Server(
                        code = "empty_response",
                        message = "Server returned empty response",
                        status = status,
                    ),
                )
            }
            // Only exceptions count as decode failures; errors fall through to the generic handler.
            try {
                val decoded = json.decodeFromString(SeatingListResponse.serializer(), body)
                SeldaroLogger.d(tag, "$op: success")
                Result.success(decoded)
            } catch (e: CancellationException) {
                // This is rethrown so that coroutine cancellation is not reported as a
                // decode_error.
                throw e
            } catch (e: Exception) {
                SeldaroLogger.e(tag, "$op: 2xx body failed to decode: ${e.message}", e)
                Result.failure<SeatingListResponse>(
                    ApiError.Server(
                        code = "decode_error",
                        message = "Response could not be decoded: ${e.message}",
                        status = status,
                    ),
                )
            }
        }.fold(
            onSuccess = { it },
            onFailure = { error ->
                if (error is CancellationException) throw error
                when (error) {
                    is ResponseException ->
                        Result.failure(apiErrorForResponseException(error, tag, op))

                    is HttpRequestTimeoutException -> {
                        // This branch sits before the IOException branch because when takes the
                        // first match. Timeouts therefore map to ApiError.Timeout, not to Network.
                        SeldaroLogger.e(tag, "$op timed out: ${error.message}", error)
                        Result.failure(
                            ApiError.Timeout(
                                message = error.message ?: "Request timed out",
                                cause = error,
                            ),
                        )
                    }

                    is IOException -> {
                        SeldaroLogger.e(tag, "$op I/O error: ${error.message}", error)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = error.message ?: "Network I/O error",
                                cause = error,
                            ),
                        )
                    }

                    else -> {
                        // Anything not matched above is still reported as a network_error, with
                        // the cause attached.
                        SeldaroLogger.e(tag, "$op failed: ${error.message}", error)
                        Result.failure(
                            ApiError.Network(
                                code = "network_error",
                                message = error.message ?: "Network request failed",
                                cause = error,
                            ),
                        )
                    }
                }
            },
        ).failOnErrorEnvelope("SeatingNetwork", "byGathering", { it.status }, { it.message.takeIf { m -> m.isNotBlank() } })
    }
}
