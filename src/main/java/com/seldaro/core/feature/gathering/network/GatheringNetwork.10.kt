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
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import org.koin.mp.KoinPlatform
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Client for the gathering JSON endpoints. Every call maps failures to [ApiError] inside a [Result].
 */
class GatheringNetwork(
    private val json: Json,
) {
    companion object {
        /**
         * Resolves from the global Koin container on each call, so Koin must already be started.
         */
        fun shared(): GatheringNetwork = KoinPlatform.getKoin().get()
    }

    suspend fun previewAsync(joinCode: String): Result<WeddingPreviewResponse> {
        val tag = "GatheringNetwork"
        val operation = "preview"
        val result: Result<WeddingPreviewResponse> = try {
            val path = route("/preview")
            val response = getClient().post(path) {
                contentType(ContentType.Application.Json)
                setBody(GatheringPreviewRequest(joinCode))
            }
            val status = response.status.value
            val bodyResult = readCappedResponseBody(response, tag, operation)
            val readError = bodyResult.exceptionOrNull()
            // A body read failure is returned as-is, ahead of any status check, so even a non-2xx
            // response reports the read error.
            if (readError != null) {
                Result.failure(readError)
            } else {
                val body = bodyResult.getOrThrow()
                if (!response.status.isSuccess()) {
                    SeldaroLogger.e(tag, "$operation: HTTP error ($status)")
                    Result.failure(apiErrorForErrorBody(status, body))
                } else if (body.isBlank()) {
                    SeldaroLogger.e(tag, "$operation: blank response body")
                    Result.failure(
                        ApiError.Server("empty_response", "Server returned empty response", status),
                    )
                } else {
                    try {
                        val dto = json.decodeFromString(WeddingPreviewResponse.serializer(), body)
                        SeldaroLogger.d(tag, "$operation: success")
                        Result.success(dto)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        SeldaroLogger.e(tag, "$operation: 2xx body failed to decode: ${e.message}", e)
                        Result.failure(
                            ApiError.Server("decode_error", "Response could not be decoded: ${e.message}", status),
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
        // Successes and failures alike pass through failOnErrorEnvelope, given accessors for the
        // DTO's status and message.
        return failOnErrorEnvelope(result, "GatheringNetwork", "preview", { it.status }, { it.message })
    }
}
