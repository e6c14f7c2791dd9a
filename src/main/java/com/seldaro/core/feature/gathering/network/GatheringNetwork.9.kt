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
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform

class GatheringNetwork(
    private val json: Json
) {
    companion object {
        /**
         * Looks up the instance in Koin on each call, so Koin must already be started with a
         * GatheringNetwork definition.
         */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get<GatheringNetwork>()
    }

    /**
     * Never throws except on cancellation; every other failure comes back as a failed Result
     * carrying an ApiError.
     */
    suspend fun getBySlugAsync(slug: String): Result<GatheringResponse> {
        val result: Result<GatheringResponse> = try {
            val client = getClient()
            val response: HttpResponse = client.post(route("/slug")) {
                contentType(ContentType.Application.Json)
                setBody(GetBySlugRequest(slug))
            }
            val status = response.status.value
            // The body is read with a size cap; a failed read is passed on as the result.
            val bodyResult = readCappedResponseBody(response, "GatheringNetwork", "getBySlug")
            val readFailure = bodyResult.exceptionOrNull()
            if (readFailure != null) {
                Result.failure(readFailure)
            } else {
                val body = bodyResult.getOrThrow()
                // The status is checked only after the body is read, so the error body reaches
                // apiErrorForErrorBody.
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e("GatheringNetwork", "getBySlug: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e("GatheringNetwork", "getBySlug: blank response body")
                    Result.failure(ApiError.Server("empty_response", "Server returned empty response", status))
                } else {
                    try {
                        val decoded = json.decodeFromString<GatheringResponse>(body)
                        SeldaroLogger.d("GatheringNetwork", "getBySlug: success")
                        Result.success(decoded)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e("GatheringNetwork", "getBySlug: 2xx body failed to decode: " + e.message, e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: " + e.message, status)
                        )
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ResponseException) {
            Result.failure(apiErrorForResponseException(e, "GatheringNetwork", "getBySlug"))
        } catch (e: HttpRequestTimeoutException) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug timed out: " + e.message, e)
            Result.failure(ApiError.Timeout(message = e.message ?: "Request timed out", cause = e))
        } catch (e: IOException) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug I/O error: " + e.message, e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network I/O error", e))
        } catch (e: Throwable) {
            SeldaroLogger.e("GatheringNetwork", "getBySlug failed: " + e.message, e)
            Result.failure(ApiError.Network("network_error", e.message ?: "Network request failed", e))
        }
        // Every result goes through this, including a decoded 2xx, along with the response's own
        // status and message.
        return failOnErrorEnvelope(
            result,
            "GatheringNetwork",
            "getBySlug",
            { it.status },
            { it.message }
        )
    }
}
