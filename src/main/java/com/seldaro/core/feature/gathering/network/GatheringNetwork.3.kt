package com.seldaro.core.feature.gathering.network

import com.seldaro.core.error.ApiError
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.core.network.failOnErrorEnvelope
import com.seldaro.core.network.rest.apiErrorForErrorBody
import com.seldaro.core.network.rest.apiErrorForResponseException
import com.seldaro.core.network.rest.readCappedResponseBody
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

public class GatheringNetwork(
    private val json: Json,
) {
    public companion object {
        /**
         * Resolves from the global Koin container and throws if Koin is not started or
         * GatheringNetwork is not registered.
         */
        public fun shared(): GatheringNetwork {
            return KoinPlatform.getKoin().get<GatheringNetwork>()
        }
    }

    public suspend fun retrieveAsync(gatheringId: String): Result<GatheringResponse> {
        val M = "GatheringNetwork"
        val op = "retrieve"
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            val endpoint = route("/retrieve")
            val request = RetrieveByIdRequest(gatheringId)
            val response = client.post {
                method = HttpMethod.Post
                url(endpoint)
                contentType(ContentType.Application.Json)
                setBody(request)
            }
            val status = response.status.value
            // The body is read before the status check so that error responses can still be mapped
            // from their body.
            val bodyResult = readCappedResponseBody(response, M, op)
            val bodyError = bodyResult.exceptionOrNull()
            if (bodyError != null) {
                Result.failure(bodyError)
            } else {
                val body = bodyResult.getOrThrow()
                // Status is checked before blankness, so a non-2xx response with an empty body
                // goes through apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(M, "$op: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(M, "$op: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString(GatheringResponse.serializer(), body)
                        SeldaroLogger.d(M, "$op: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(M, "$op: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, M, op))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e(M, "$op timed out: ${e.message}", e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e(M, "$op I/O error: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e(M, "$op failed: ${e.message}", e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Turns a successful response that carries an error envelope into a failure.
        return result.failOnErrorEnvelope("GatheringNetwork", "retrieve", { it.status }, { it.message })
    }
}
